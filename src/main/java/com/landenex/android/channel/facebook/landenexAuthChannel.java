/*
 * Maps the IsnsdkAuthChannel interface onto one FacebookAuthHelper that init builds, forwarding
 * login, logout and activity results to it.
 */
package com.landenex.android.channel.facebook;

import android.app.Activity;
import android.content.Intent;

import com.landenex.android.share.IsnsdkAuthChannel;
import com.landenex.android.share.callback.IAuthCallback;

public class landenexAuthChannel implements IsnsdkAuthChannel {
    FacebookAuthHelper authHelper;

    @Override
    public void init(Activity activity, String authConfig) {
        // Later init calls keep the first activity. The other methods use authHelper without a
        // null check, so init must run first.
        if (authHelper == null) {
            authHelper = new FacebookAuthHelper(activity);
        }
    }

    @Override
    public void login(IAuthCallback callback) {
        authHelper.facebookLogin(callback);
    }

    @Override
    public void logout(IAuthCallback callback) {
        authHelper.facebookLogout();
        if (callback != null) {
            callback.onLogoutSucceed("facebook");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        authHelper.onActivityResult(requestCode, resultCode, data);
    }
}
