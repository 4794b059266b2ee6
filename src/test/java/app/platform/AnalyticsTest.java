/*
 * Drives the Analytics singleton under Robolectric and checks it through the log lines tagged
 * FirebaseAnalytics and FacebookLogin, and through the key=value strings its listener receives.
 */
package app.platform;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * Analytics is a singleton that keeps its state from one test to the next: the test before init
 * runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnalyticsTest {

    private final Analytics analytics = Analytics.getInstance();
    private final List<String> updates = new ArrayList<>();

    private void init() {
        analytics.setListener((key, value) -> updates.add(key + "=" + value));
        analytics.init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(toList());
    }

    @Test
    public void beforeInitTheCheckedCallsDoNothing() {
        analytics.logEvent("start");
        analytics.logEventWithValue("start", "mode", "solo");
        analytics.logEventWithParameter("mode", "solo");
        analytics.setUserProperty("vip", "yes");

        // Holds only while init has never run in this JVM; the name sorts ahead of eventsReach,
        // initApplies and zeroLog, so it runs first.
        assertTrue(logs("FirebaseAnalytics").isEmpty());
    }

    @Test
    public void eventsReachFirebaseWithTheirParameters() {
        init();
        analytics.earnVirtualCurrency(250);
        analytics.spendVirtualCurrency("chips", 40);
        analytics.levelUp("dealer", 3);
        analytics.postScore("dealer", 3, 900);
        analytics.logEventWithParameter("mode", "solo");

        // As the expected strings show, the currency name is always gems, and currency amounts
        // become doubles (250 gives 250.0), while post_score's value stays a whole 900.
        assertEquals(Arrays.asList(
                "earn_virtual_currency value=250.0 virtual_currency_name=gems",
                "spend_virtual_currency item_name=chips value=40.0 virtual_currency_name=gems",
                "level_up character=dealer level=3",
                "post_score character=dealer level=3 value=900",
                "mode mode=solo"), logs("FirebaseAnalytics"));
    }

    @Test
    public void initAppliesTheDefaultsAtOnceAndAgainWhenTheFetchCompletes() {
        // Set to false first, so that the assertTrue below shows that init itself sets it.
        analytics.useLowEndAds = false;
        init();
        // Eight keys, 0 to 7, in ordinal order, each with its default value.
        List<String> defaults = Arrays.asList("0=60", "1=120", "2=180", "3=240", "4=1", "5=5", "6=300", "7=0");
        assertEquals(defaults, updates);
        assertTrue(analytics.useLowEndAds);
        assertTrue(logs("FacebookLogin").contains("setAutoLogAppEvents:true"));

        // Idling completes the config fetch, which hands all eight defaults over again: the list
        // doubles to 16, and its second half equals the first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16, updates.size());
        assertEquals(defaults, updates.subList(8, 16));
    }

    @Test
    @Config(shadows = ZeroRemoteConfig.class)
    public void zeroLogFacebookAppEventsOnTurnsAutoAppEventsOff() {
        init();

        // With the shadow, every key reads 0, and a zero turns Facebook's automatic app events off
        // rather than on.
        assertEquals(Arrays.asList("0=0", "1=0", "2=0", "3=0", "4=0", "5=0", "6=0", "7=0"), updates);
        assertTrue(logs("FacebookLogin").contains("setAutoLogAppEvents:false"));
        assertFalse(logs("FacebookLogin").contains("setAutoLogAppEvents:true"));
    }

    /**
     * A remote config whose every number is 0.
     */
    @Implements(FirebaseRemoteConfig.class)
    public static class ZeroRemoteConfig {
        /**
         * Only getLong is replaced; every other FirebaseRemoteConfig call behaves as it does in
         * Robolectric.
         */
        @Implementation
        protected long getLong(String key) {
            return 0;
        }
    }
}
