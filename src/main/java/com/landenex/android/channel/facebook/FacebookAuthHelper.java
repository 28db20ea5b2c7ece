/*
 * Signs a user in with the Facebook login SDK and hands the access token to an IAuthCallback.
 * facebookLogin reports an unexpired cached token at once. Otherwise it creates a CallbackManager,
 * registers one result callback on the shared LoginManager, logs out, and starts a fresh login
 * that asks for the email permission. The host activity must forward onActivityResult so the
 * CallbackManager can deliver the outcome. Every path ends in handleFacebookLoginResult or in
 * onLoginFailed on the most recently supplied callback.
 */
package com.landenex.android.channel.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.LoginTargetApp;
import com.landenex.android.share.callback.IAuthCallback;
import com.landenex.android.share.utils.landenexLog;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.UUID;

public class FacebookAuthHelper {
    /**
     * Random id made once per helper and passed to every logIn call, so all attempts from this
     * instance share it.
     */
    String facebookLoggerID = UUID.randomUUID().toString();
    Activity mActivity;
    CallbackManager facebookCallbackManager;
    /**
     * Replaced on every facebookLogin call, and the registered SDK callback reads this field, so
     * results always go to the latest caller.
     */
    IAuthCallback mCallback;

    public FacebookAuthHelper(Activity context) {
        mActivity = context;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The manager is null until the first facebookLogin that needs the login screen, so
        // results that arrive earlier are dropped.
        if (facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void facebookLogin(IAuthCallback callback) {
        mCallback = callback;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A valid cached token skips the login screen entirely.
        if (null != accessToken && !accessToken.isExpired()) {
            handleFacebookLoginResult(accessToken);
            return;
        }
        // The callback is registered only once per helper because the manager is created only
        // once; later logins reuse it.
        if (facebookCallbackManager == null) {
            facebookCallbackManager = CallbackManager.Factory.create();
            // 注册回调
            LoginManager manager = LoginManager.getInstance();
            manager.registerCallback(
                    facebookCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            handleFacebookLoginResult(loginResult.getAccessToken());
                        }

                        @Override
                        public void onCancel() {
                            if (mCallback != null) {
                                mCallback.onLoginFailed("facebook", "facebook_login_cancel");
                            }
                        }

                        @Override
                        public void onError(FacebookException error) {
                            if (null != error) {
                                landenexLog.e(error);
                            }
                            if (mCallback != null) {
                                mCallback.onLoginFailed("facebook", "facebook_login_error");
                            }
                        }
                    }
            );
            manager.setDefaultAudience(DefaultAudience.ONLY_ME);
            manager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
            manager.setLoginTargetApp(LoginTargetApp.FACEBOOK);
            manager.setAuthType("rerequest");
            manager.setFamilyLogin(false);
            manager.setShouldSkipAccountDeduplication(false);
            manager.setMessengerPageId(null);
            manager.setResetMessengerState(false);
        }

        // Clearing any current token first makes each call start a new login instead of keeping
        // the old session.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logIn(mActivity, Arrays.asList("email"), this.facebookLoggerID);
    }

    public void facebookLogout() {
        LoginManager.getInstance().logOut();
    }

    private void handleFacebookLoginResult(AccessToken token) {
        String accessToken = token.getToken();
        // An empty token string is reported as a failure even on the SDK success path.
        if (TextUtils.isEmpty(accessToken)) {
            if (mCallback != null) {
                mCallback.onLoginFailed("facebook", "facebook_login_get_token_failed");
            }
            return;
        }

        if (mCallback != null) {
            Hashtable<String, String> authInfo = new Hashtable<>();
            authInfo.put("accessToken", accessToken);
            mCallback.onLoginSucceed("facebook", authInfo);
        }
    }
}
