package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for Firebase Remote Config, which is not served. It holds the defaults read from an
 * XML resource of entry/key/value elements; with no server to fetch from, they stay the values.
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Sets the defaults from the XML resource.
     */
    public void setDefaultsAsync(int resourceId) {
        // Reads the defaults at once on the calling thread and returns nothing, while Firebase
        // sets them in the background and returns a Task.
        try (XmlResourceParser parser = FirebaseAnalytics.applicationContext.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    values.put(key, parser.getText());
                } else {
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("remote config defaults unreadable", e);
        }
    }

    /**
     * Fetch and activate: there is no server, so this completes at once and nothing new is
     * activated.
     */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public long getLong(String key) {
        String value = values.get(key);
        // Text that is not a number throws a NumberFormatException here, while Firebase gives 0.
        return value == null ? 0 : Long.parseLong(value);
    }

    public boolean getBoolean(String key) {
        // Only "true", in any case, is true here; Firebase also takes 1, t, yes, y and on.
        return Boolean.parseBoolean(values.get(key));
    }
}
