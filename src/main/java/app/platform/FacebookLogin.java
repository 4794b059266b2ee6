/*
 * Handles Facebook login and the SDK's automatic app-event logging through a single instance. init
 * stores the context and result callback and registers a login callback with a new
 * CallbackManager. The hosting activity must pass its activity results to handleActivityResult so
 * the SDK can deliver the outcome. On success the profile ID is stored in facebookId, waiting for
 * the profile to load if needed, and the callback gets true; cancel, error or a still-missing
 * profile give false.
 */
package app.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.ads.AdSettings;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.cocos2dx.cpp.DLog;

public class FacebookLogin {

    private static String TAG = "FacebookLogin";

    private static FacebookLogin instance;

    private Context context;
    private LoginCallback callback;
    private CallbackManager callbackManager;
    /**
     * Holds the logged-in profile ID; it holds no value until a login succeeds.
     */
    public AtomicReference<String> facebookId;

    private FacebookLogin() {
        facebookId = new AtomicReference<>();
    }

    public static synchronized FacebookLogin getInstance() {
        if (instance == null) {
            instance = new FacebookLogin();
        }
        return instance;
    }

    /**
     * Sets ad data processing options, then creates the CallbackManager that handleActivityResult
     * forwards to; calling init again replaces it.
     */
    private void registerLoginCallback() {
        DLog.e(TAG,"facebook version "+FacebookSdk.getSdkVersion());

        AdSettings.setDataProcessingOptions( new String[] {"LDU"}, 0, 0);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                Profile profile = Profile.getCurrentProfile();
                if (profile != null) {
                    FacebookLogin.this.facebookId.set(profile.getId());

                    DLog.e(TAG, "facebookId" + FacebookLogin.this.facebookId.toString());

                    if (FacebookLogin.this.callback != null) {
                        FacebookLogin.this.callback.onLoginResult(true);
                    }

                } else {
                    // When the profile has not loaded yet, a ProfileTracker reports once the
                    // current profile changes. The callback then gets true with the new ID, or
                    // false if the profile is still null.
                    new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {

                            Profile newProfile = Profile.getCurrentProfile();
                            if (newProfile != null) {
                                FacebookLogin.this.facebookId.set(newProfile.getId());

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
            public void onError(FacebookException error) {
                DLog.e(TAG, "onError" + error);
                if (FacebookLogin.this.callback != null) {
                    FacebookLogin.this.callback.onLoginResult(false);
                }
            }
        });
    }

    public void init(Context context, LoginCallback callback) {
        this.context = context;
        this.callback = callback;

        this.registerLoginCallback();
    }

    /**
     * AtomicReference.toString gives String.valueOf of the held value, so before any login this
     * returns the text null rather than an empty string.
     */
    public String getFacebookId() {
        if(this.facebookId!=null) {
            return this.facebookId.toString();
        }  else{
            return "";
        }
    }

    /**
     * Needs init with an Activity context and requests only the public_profile permission; the
     * result arrives through handleActivityResult and the registered callback.
     */
    public void loginFacebook2() {

        DLog.e(TAG,"loginFacebook(A)");
        LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList("public_profile"));
        DLog.e(TAG,"loginFacebook(B)");
    }

    /**
     * Does nothing before init creates the callback manager, and any exception thrown by the SDK
     * is ignored.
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
     * Called by Analytics after each remote-config update to turn the SDK's automatic app-event
     * logging on or off.
     */
    public void setAutoLogAppEvents(boolean enabled) {
        DLog.e(TAG,"setAutoLogAppEvents:"+enabled);
        FacebookSdk.setAutoLogAppEventsEnabled(enabled);
    }
}
