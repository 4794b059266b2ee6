package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/**
 * Stand-in for Firebase Analytics, which is not served: each event, with all its parameters, and
 * each user property is written to Android's log instead of being sent.
 */
public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    /**
     * The application context, shared with the FirebaseRemoteConfig stand-in as the SDK's app
     * object would share it.
     */
    public static Context applicationContext;

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        applicationContext = context.getApplicationContext();
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Logs every event name, while Firebase drops reserved or overlong names; a null params bundle
     * throws here, though Firebase accepts null.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(name);
        for (String key : new TreeSet<>(params.keySet())) {
            line.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, line.toString());
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "user property " + name + "=" + value);
    }
}
