/*
 * Maps the IsnsdkAuthChannel interface onto one GoogleAuthV2Helper that init builds, forwarding
 * login and logout to it.
 */
package com.landenex.android.channel.googleauth;

import android.app.Activity;

import com.landenex.android.share.IsnsdkAuthChannel;
import com.landenex.android.share.callback.IAuthCallback;

public class landenexAuthChannel implements IsnsdkAuthChannel {
    GoogleAuthV2Helper authHelper;

    @Override
    public void init(Activity activity, String authConfig) {
        if (authHelper == null) {
            authHelper = new GoogleAuthV2Helper(activity);
        }
    }

    @Override
    public void login(IAuthCallback callback) {
        authHelper.googleLogin(callback);
    }

    @Override
    public void logout(IAuthCallback callback) {
        authHelper.googleLogout(callback);
    }
}
