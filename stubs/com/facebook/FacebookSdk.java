package com.facebook;

import android.util.Log;

/**
 * Stand-in for the Facebook SDK's settings; the SDK is a sign-in and ad service and is not
 * rebuilt. getSdkVersion() gives the SDK version, setAutoLogAppEventsEnabled(boolean) turns
 * automatic app events on or off.
 */
public final class FacebookSdk {

    /**
     * Always gives this fixed text, unlike the SDK, which gives its own version number.
     */
    public static String getSdkVersion() {
        return "stand-in";
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        Log.i("FacebookSdk", "autoLogAppEventsEnabled=" + enabled);
    }
}
