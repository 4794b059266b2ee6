/*
 * Wraps Firebase Analytics event logging and Firebase Remote Config behind one process-wide
 * instance from getInstance. init must run first: it creates the analytics and remote-config
 * clients, applies the current config values once, and applies them again when a
 * fetch-and-activate completes successfully. Each time config is applied, integer settings go to
 * the registered RemoteConfigListener keyed by RemoteConfigKey ordinal, the low-end-ads flag is
 * stored in a public field, and Facebook automatic app-event logging is switched through
 * FacebookLogin. The event methods build a Bundle of parameters and log a named event.
 */
package app.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.redkoda.kkblackjack.R;

import org.cocos2dx.cpp.DLog;

public class Analytics {

    private static String TAG = "Analytics";

    private static Analytics instance;

    private Context context;
    private FirebaseAnalytics analytics;
    private RemoteConfigListener listener;

    /**
     * Public flag read by callers; it is true from construction until updateRemoteConfig replaces
     * it with the use_low_end_ads remote value.
     */
    public boolean useLowEndAds;

    private FirebaseRemoteConfig remoteConfig;

    /**
     * Lazily creates the single instance; synchronized so that two threads calling at once cannot
     * each create one.
     */
    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    private Analytics() {
        useLowEndAds = true;
    }

    /**
     * Needs init first, because analytics is used here without a null check. The amount is stored
     * as a double, so 150 is sent as 150.0 under value, with the currency name fixed to gems.
     */
    public void earnVirtualCurrency(long value) {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", value);
        bundle.putString("virtual_currency_name", "gems");

        analytics.logEvent("earn_virtual_currency", bundle);

        DLog.e(TAG, "earnVirtualCurrency value:" + value);
    }

    public void levelUp(String character, int level) {
        Bundle bundle = new Bundle();
        bundle.putString("character", character);
        bundle.putLong("level", level);

        analytics.logEvent("level_up", bundle);

        DLog.e(TAG, "levelUp character:" + character + " level:" + level);
    }

    /**
     * Unlike the currency, level and score methods, the logEvent variants do nothing before init,
     * because they test analytics for null.
     */
    public void logEvent(String event) {

        if (analytics != null) {
            Bundle bundle = new Bundle();
            analytics.logEvent(event, bundle);
            DLog.e(TAG, "logEvent:" + event);
        }
    }

    public void logEventWithValue(String event, String key, String value) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(key, value);
            analytics.logEvent(event, bundle);
            DLog.e(TAG, "logEvent event:" + event + " key:" + key + " value:" + value);
        }
    }

    /**
     * The key is used as both the event name and the single parameter name, so ("tutorial",
     * "done") logs event tutorial with tutorial=done.
     */
    public void logEventWithParameter(String key, String value) {

        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(key, value);
            analytics.logEvent(key, bundle);

            DLog.e(TAG, "logEventWithParameter key:" + key + " value:" + value);
        }
    }

    public void postScore(String character, int level, long value) {
        Bundle bundle = new Bundle();
        bundle.putString("character", character);
        bundle.putLong("level", level);
        bundle.putLong("value", value);

        analytics.logEvent("post_score", bundle);
        DLog.e(TAG, "levelUp value:" + value + " level:" + level);
    }

    /**
     * Set this before init to receive the first push of config values; updateRemoteConfig skips
     * the listener while it is null.
     */
    public void setListener(RemoteConfigListener listener) {
        this.listener = listener;
    }

    /**
     * The context must be an Activity, because the fetch listener is registered against it and the
     * cast fails otherwise; this ties the completion callback to that activity's lifecycle.
     */
    public void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
        this.context = context;

        // 初始化 Remote Config 設定值
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Applies whatever values are active now, so the listener and flag are set without waiting
        // for the network fetch below.
        this.updateRemoteConfig();

        remoteConfig.fetchAndActivate().addOnCompleteListener((Activity) context, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // Only a successful fetch re-applies config; on failure the values applied earlier
                // stay in effect.
                if (task.isSuccessful()) {

                    Analytics.this.updateRemoteConfig();
                }
            }
        });
    }

    public void setUserProperty(String name, String value) {

        if (analytics != null) {
            analytics.setUserProperty(name, value);
        }
    }

    public void spendVirtualCurrency(String itemName, long value) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", itemName);
        bundle.putDouble("value", value);
        bundle.putString("virtual_currency_name", "gems");

        analytics.logEvent("spend_virtual_currency", bundle);

        DLog.e(TAG, "spendVirtualCurrency item:" + itemName + " value:" + value);
    }

    /**
     * Listener keys are these ordinals, so INTERSTITIAL_INTERVAL sends 0 and
     * DIRECT_INTERSTITIAL_ON sends 7; reordering or inserting constants changes the integers the
     * receiver sees.
     */
    public enum RemoteConfigKey {
        INTERSTITIAL_INTERVAL,
        REWARDED_VIDEO_INTERVAL,
        BUY_CHIPS_REWARDED_VIDEO_INTERVAL,
        BUY_GEMS_REWARDED_VIDEO_INTERVAL,
        CLOSE_BANNER_BUTTON_ON,
        ASK_LIKE_INTERVAL,
        PLAY_TIME_INTERVAL,
        DIRECT_INTERSTITIAL_ON,
        LOG_FACEBOOK_APP_EVENTS_ON
    }

    /**
     * Reads every remote value each time, not only the ones that changed, so a second call repeats
     * all listener callbacks. Each long is cast to int, which keeps only its low 32 bits.
     */
    public void updateRemoteConfig() {
        int interstitialInterval = (int) remoteConfig.getLong("interstitial_interval");
        int rewardedVideoInterval = (int) remoteConfig.getLong("rewarded_video_interval");
        int buyChipsRewardedVideoInterval = (int) remoteConfig.getLong("buy_chips_rewarded_video_interval");
        int buyGemsRewardedVideoInterval = (int) remoteConfig.getLong("buy_gems_rewarded_video_interval");
        int closeBannerButtonOn = (int) remoteConfig.getLong("close_banner_button_on");
        int askLikeInterval = (int) remoteConfig.getLong("ask_like_interval");
        int playTimeInterval = (int) remoteConfig.getLong("play_time_interval");
        int directInterstitialOn = (int) remoteConfig.getLong("direct_interstitial_on");
        int logFacebookAppEventsOn = (int) remoteConfig.getLong("log_facebook_app_events_on");
        this.useLowEndAds = remoteConfig.getBoolean("use_low_end_ads");

        if (this.listener != null) {
            DLog.e(TAG, "update(A) buyChipsRewardedVideoInterval:" + buyChipsRewardedVideoInterval);
            this.listener.onConfigUpdated(RemoteConfigKey.INTERSTITIAL_INTERVAL.ordinal(), interstitialInterval);
            this.listener.onConfigUpdated(RemoteConfigKey.REWARDED_VIDEO_INTERVAL.ordinal(), rewardedVideoInterval);
            this.listener.onConfigUpdated(RemoteConfigKey.BUY_CHIPS_REWARDED_VIDEO_INTERVAL.ordinal(), buyChipsRewardedVideoInterval);
            this.listener.onConfigUpdated(RemoteConfigKey.BUY_GEMS_REWARDED_VIDEO_INTERVAL.ordinal(), buyGemsRewardedVideoInterval);
            this.listener.onConfigUpdated(RemoteConfigKey.CLOSE_BANNER_BUTTON_ON.ordinal(), closeBannerButtonOn);
            this.listener.onConfigUpdated(RemoteConfigKey.ASK_LIKE_INTERVAL.ordinal(), askLikeInterval);
            this.listener.onConfigUpdated(RemoteConfigKey.PLAY_TIME_INTERVAL.ordinal(), playTimeInterval);
            this.listener.onConfigUpdated(RemoteConfigKey.DIRECT_INTERSTITIAL_ON.ordinal(), directInterstitialOn);

            DLog.e(TAG, "update(B) closeBannerButtonOn:" + closeBannerButtonOn);
        }

        // This key is not sent to the listener. Any positive value turns Facebook automatic
        // app-event logging on, and zero or a negative value turns it off.
        if(logFacebookAppEventsOn>0){
            FacebookLogin.getInstance().setAutoLogAppEvents(true);
        }else{
            FacebookLogin.getInstance().setAutoLogAppEvents(false);
        }
    }
}
