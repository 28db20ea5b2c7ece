/*
 * Receives the results of a login channel, each tagged with the channel's type.
 */
package com.landenex.android.share.callback;

import java.util.Map;

public interface IAuthCallback {
    void onLoginSucceed(String type, Map<String, String> data);

    void onLoginFailed(String type, String error);

    void onLogoutSucceed(String type);
}
