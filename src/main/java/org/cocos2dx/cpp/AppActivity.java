/*
 * Builds the platform services in onCreate with this activity as both their context and their only
 * listener, passes every activity result on to the Facebook login, and ends the Bluetooth chat in
 * onDestroy.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.platform.Analytics;
import app.platform.BluetoothChat;
import app.platform.ChatListener;
import app.platform.FacebookLogin;
import app.platform.LoginCallback;
import app.platform.MemoryUtil;
import app.platform.RemoteConfigListener;

/**
 * The launcher: creates the platform classes and sets them going. The game engine that would take
 * their callbacks further is not here, so each callback is written to the log.
 */
public class AppActivity extends Activity implements ChatListener, LoginCallback, RemoteConfigListener {

    private static final String TAG = "AppActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener goes in before init because init hands over the eight config defaults
        // straight away, before any fetch completes.
        Analytics.getInstance().setListener(this);
        Analytics.getInstance().init(this);
        FacebookLogin.getInstance().init(this, this);
        BluetoothChat.getInstance().init(this, this);
        MemoryUtil.logMemoryInfo(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded for every request code; FacebookLogin picks out its own results and then calls
        // onLoginResult.
        FacebookLogin.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Ends the chat set up in onCreate before the activity itself is torn down.
        BluetoothChat.getInstance().shutdown();
        super.onDestroy();
    }

    @Override
    public void onConfigUpdated(int key, int value) {
        DLog.e(TAG, "onConfigUpdated key:" + key + " value:" + value);
    }

    @Override
    public void onLoginResult(boolean result) {
        DLog.e(TAG, "onLoginResult:" + result);
    }

    @Override
    public void onServerJoined(boolean result) {
        DLog.e(TAG, "onServerJoined:" + result);
    }

    @Override
    public void onDataReceived(String userPeerID, String message) {
        DLog.e(TAG, "onDataReceived user:" + userPeerID + " message:" + message);
    }

    @Override
    public void onStateChanged(String userId, int state) {
        DLog.e(TAG, "onStateChanged user:" + userId + " state:" + state);
    }
}
