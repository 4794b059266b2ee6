package app.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.ads.AdSettings;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.o_2;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.cocos2dx.cpp.DLog;

import z1.e0_2;
import z1.f_2;
import z1.h_2;
import z1.k_2;

/**
 * Singleton around the Facebook login flow. It keeps the id from the last successful login in
 * facebookId.
 */
public class FacebookLogin {

    private static String TAG = "e";

    private static FacebookLogin instance;

    private Context context;
    private LoginCallback callback;
    private f_2 callbackManager;
    public AtomicReference<String> facebookId;

    private FacebookLogin() {
        facebookId = new AtomicReference<>();
    }

    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized FacebookLogin getInstance() {
        if (instance == null) {
            instance = new FacebookLogin();
        }
        return instance;
    }

    private void registerLoginCallback() {
        DLog.e(TAG,"facebook version "+com.facebook.i_2.B());

        AdSettings.setDataProcessingOptions( new String[] {"LDU"}, 0, 0);

        callbackManager = f_2.a_2.a();
        LoginManager.getInstance().registerCallback(callbackManager, new h_2<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // Reports true only after an id has been stored in facebookId.
                o_2 profile = o_2.b();
                if (profile != null) {
                    FacebookLogin.this.facebookId.set(profile.c());

                    DLog.e(TAG, "facebookId" + FacebookLogin.this.facebookId.toString());

                    if (FacebookLogin.this.callback != null) {
                        FacebookLogin.this.callback.onLoginResult(true);
                    }

                } else {
                    new e0_2() {
                        @Override
                        protected void b(o_2 oldProfile, o_2 currentProfile) {

                            o_2 newProfile = o_2.b();
                            if (newProfile != null) {
                                FacebookLogin.this.facebookId.set(newProfile.c());

                                DLog.e(TAG, "facebookId" + FacebookLogin.this.facebookId.toString());

                                if (FacebookLogin.this.callback != null) {
                                    FacebookLogin.this.callback.onLoginResult(true);
                                }
                            } else {
                                if (FacebookLogin.this.callback != null) {
                                    FacebookLogin.this.callback.onLoginResult(false);
                                }
                            }
                        }
                    };
                }
            }
            @Override
            public void onCancel() {
                DLog.e(TAG, "onCancel");
                if (FacebookLogin.this.callback != null) {
                    FacebookLogin.this.callback.onLoginResult(false);
                }
            }
            @Override
            public void a(k_2 error) {
                DLog.e(TAG, "onError" + error);
                if (FacebookLogin.this.callback != null) {
                    FacebookLogin.this.callback.onLoginResult(false);
                }
            }
        });
    }

    /**
     * callback is stored before registering, so the results of the first login reach it.
     */
    public void init(Context context, LoginCallback callback) {
        this.context = context;
        this.callback = callback;

        this.registerLoginCallback();
    }

    /**
     * AtomicReference.toString gives String.valueOf of its value. Before any login has stored an
     * id, this returns the text "null", not an empty string.
     */
    public String getFacebookId() {
        if(this.facebookId!=null) {
            return FacebookLogin.this.facebookId.toString();
        }  else{
            return "";
        }
    }

    public void loginFacebook2() {

        DLog.e(TAG,"loginFacebook(A)");
        // context must be an Activity. Only the public_profile permission is asked for.
        LoginManager.getInstance().l((Activity) context, Arrays.asList("public_profile"));
        DLog.e(TAG,"loginFacebook(B)");
    }

    /**
     * Does nothing before init. Any exception thrown while forwarding is discarded.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            if(this.callbackManager!=null){
                this.callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }catch (Exception ex){

        }
    }

    /**
     * Driven by Analytics.updateRemoteConfig from the log_facebook_app_events_on value.
     */
    public void setAutoLogAppEvents(boolean enabled) {
        DLog.e(TAG,"setAutoLogAppEvents:"+enabled);
        com.facebook.i_2.V(enabled);
    }
}
