package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager; sign-in is not rebuilt. logInWithReadPermissions()
 * asks for the sign-in screen's result. That result, handed to the callback manager, reaches the
 * registered callback: RESULT_OK with the user's id under "id" is a success, RESULT_CANCELED a
 * cancel, anything else an error. The user's profile becomes current after onSuccess has run.
 */
public class LoginManager {

    static final int REQUEST_CODE = 64206;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            String id = data == null ? null : data.getStringExtra("id");
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode != Activity.RESULT_OK || id == null) {
                callback.onError(new FacebookException("sign-in failed with result " + resultCode));
            } else {
                callback.onSuccess(new LoginResult());
                new Handler(Looper.getMainLooper()).post(() -> Profile.setCurrentProfile(new Profile(id)));
            }
        });
    }

    /**
     * Checks no permissions, while the SDK throws a FacebookException when a publish permission is
     * asked for here.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.login.SIGN_IN");
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        // Opens whatever activity answers this action string, not the SDK's own sign-in screen.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
