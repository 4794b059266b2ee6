/*
 * Writes every message at error level to the Android log, where tests read it back by tag.
 */
package org.cocos2dx.cpp;

import android.util.Log;

public class DLog {

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
