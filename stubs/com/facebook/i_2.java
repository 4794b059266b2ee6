package com.facebook;

import android.util.Log;

/**
 * Stand-in for the Facebook SDK's settings; the SDK is a sign-in and ad service and is not
 * rebuilt. B() gives the SDK version, V(boolean) turns automatic app events on or off.
 */
public final class i_2 {

    public static String B() {
        return "stand-in";
    }

    public static void V(boolean enabled) {
        Log.i("FacebookSdk", "autoLogAppEventsEnabled=" + enabled);
    }
}
