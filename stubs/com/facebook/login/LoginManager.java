package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.o_2;

import java.util.ArrayList;
import java.util.Collection;

import z1.f_2;
import z1.h_2;
import z1.k_2;

/**
 * Stand-in for the Facebook SDK's LoginManager; sign-in is not rebuilt. l() asks for the sign-in
 * screen's result. That result, handed to the callback manager, reaches the registered callback:
 * RESULT_OK with the user's id under "id" is a success, RESULT_CANCELED a cancel, anything else an
 * error. The user's profile becomes current after onSuccess has run.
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

    public void registerCallback(f_2 callbackManager, h_2<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            String id = data == null ? null : data.getStringExtra("id");
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode != Activity.RESULT_OK || id == null) {
                callback.a(new k_2("sign-in failed with result " + resultCode));
            } else {
                callback.onSuccess(new LoginResult());
                new Handler(Looper.getMainLooper()).post(() -> o_2.setCurrent(new o_2(id)));
            }
        });
    }

    public void l(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.login.SIGN_IN");
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
