/*
 * Launches the real AppActivity and checks, from its log lines, that Analytics and FacebookLogin
 * report back to it.
 */
package org.cocos2dx.cpp;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.platform.FacebookLogin;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void launchWiresThePlatformClassesToTheActivity() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Idling completes the remote-config fetch that onCreate started.
        shadowOf(Looper.getMainLooper()).idle();

        // the defaults at once, then again when the fetch completes
        assertEquals(16, messages().stream().filter(m -> m.startsWith("onConfigUpdated")).count());
        // Key 0's default is 60, as in AnalyticsTest's list.
        assertTrue(messages().contains("onConfigUpdated key:0 value:60"));

        FacebookLogin.getInstance().loginFacebook2();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult goes through the activity's own onActivityResult, so this checks the
        // forwarding to FacebookLogin.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("id", "1001"));
        // The true result waits for the profile to become current, and idling brings that about.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(messages().contains("onLoginResult:true"));
        assertEquals("1001", FacebookLogin.getInstance().getFacebookId());
    }

    private static List<String> messages() {
        // Only lines under the AppActivity tag are kept, so other classes' log lines are left out.
        return ShadowLog.getLogsForTag("AppActivity").stream().map(log -> log.msg).collect(toList());
    }
}
