/*
 * Signs the player in to Google Play Games and obtains a server auth code. googleLogin first
 * checks for an existing authentication and, if there is none, starts interactive sign-in. Either
 * successful path leads to handleGoogleLoginResult, which requests server-side access and returns
 * the auth code through the callback stored by googleLogin. Every failure stage reports through
 * onLoginFailed with "google" as the channel name. The constructor initializes the Play Games SDK,
 * so the helper must be built before any login.
 */
package com.landenex.android.channel.googleauth;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.gamessignin.AuthScope;
import com.landenex.android.share.callback.IAuthCallback;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GoogleAuthV2Helper {
    Activity mActivity;
    /**
     * Set by googleLogin and read later by the asynchronous listeners. A second googleLogin before
     * the first one finishes replaces it, so both results go to the newer callback.
     */
    IAuthCallback mCallback;

    public GoogleAuthV2Helper(Activity activity){
        mActivity = activity;
        PlayGamesSdk.initialize(mActivity);
    }

    public void googleLogin(IAuthCallback callback){
        mCallback = callback;
        final GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(mActivity);

        gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
            // A failed check is treated the same as not being authenticated, so an error during
            // the check falls back to interactive sign-in.
            boolean isAuthenticated =
                    (task.isSuccessful() &&
                            task.getResult().isAuthenticated());

            if (isAuthenticated) {
                handleGoogleLoginResult(gamesSignInClient);
            } else {
                // not signed in yet: start the interactive sign-in
                gamesSignInClient.signIn().addOnCompleteListener(signInTask -> {
                    if (signInTask.isSuccessful() && signInTask.getResult().isAuthenticated()) {
                        handleGoogleLoginResult(gamesSignInClient);
                    } else {
                        landenexLog.e("google sign in failed.");
                        Exception ex = null;
                        try {
                            // Called only to pull out the failure as an ApiException. When the
                            // failure is one, its localized message is passed to the callback
                            // below; a cancellation or any other failure throws unchecked.
                            signInTask.getResult(ApiException.class);
                        } catch (ApiException e) {
                            ex = e;
                            landenexLog.exception(e);
                        } catch (RuntimeException e) {
                            landenexLog.exception(e);
                        }
                        if (mCallback != null) {
                            // Picks the message in a fixed order: cancellation text first, then
                            // the ApiException message, then the generic "login failed".
                            if (signInTask.isCanceled()) {
                                mCallback.onLoginFailed("google", "google login canceled");
                            } else if (ex != null) {
                                mCallback.onLoginFailed("google", ex.getLocalizedMessage());
                            } else {
                                mCallback.onLoginFailed("google", "login failed");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Only reports logout success to the callback; no Play Games sign-out call is made here.
     */
    public void googleLogout(IAuthCallback callback){
        if (callback != null) {
            callback.onLogoutSucceed("google");
        }
    }

    public void handleGoogleLoginResult(GamesSignInClient client) {
        List<AuthScope> scopeList = new ArrayList<>();
        scopeList.add(AuthScope.OPEN_ID);
        scopeList.add(AuthScope.EMAIL);

        // The client id is read from application meta-data. It is passed as the server client id,
        // and false means a new refresh token is not forced.
        final String clientId = landenexTools.getApplicationMetaValue(this.mActivity, "com.landenex.android.GoogleOAuthId");
        client.requestServerSideAccess(clientId, false, scopeList)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String authCode = task.getResult().getAuthCode();
                        Hashtable<String, String> attributes = new Hashtable<>();
                        // The server auth code reaches the callback under the "authCode" key.
                        attributes.put("authCode", authCode);
                        mCallback.onLoginSucceed("google", attributes);
                    } else {
                        landenexLog.e("google get auth code failed.");
                        Exception e = task.getException();
                        if (e != null) {
                            landenexLog.exception(e);
                        }
                        if (mCallback != null) {
                            // Sends a fixed error key instead of the exception message; the
                            // exception itself goes only to the log.
                            mCallback.onLoginFailed("google", "google_login_get_auth_code_failed");
                        }
                    }
                });
    }
}
