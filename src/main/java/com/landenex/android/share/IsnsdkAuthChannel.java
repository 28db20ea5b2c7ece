/*
 * Defines a login-channel plugin and a factory that creates channels by reflection from a
 * comma-separated list of names. Each instance is initialised with the game activity and a config
 * string, then asked to log in or out and given activity results. Only init is abstract; the other
 * methods default to doing nothing.
 */
package com.landenex.android.share;

import android.app.Activity;
import android.content.Intent;

import com.landenex.android.share.callback.IAuthCallback;
import com.landenex.android.share.utils.landenexLog;

import java.util.HashMap;
import java.util.Map;

public interface IsnsdkAuthChannel {

    /**
     * 收集登录渠道类
     */
    static Map<String, IsnsdkAuthChannel> gatherChannels(String authWays) {
        Map<String, IsnsdkAuthChannel> authChannelMap = new HashMap<>();
        try {
            String[] wayArr = authWays.split(",");
            for (String loginWay : wayArr) {
                String loginClassName = "com.landenex.android.channel." + loginWay + ".landenexAuthChannel";
                if(loginWay.equals("google")){
                    loginClassName = "com.landenex.android.channel.googleauth.landenexAuthChannel";
                }
                try {
                    authChannelMap.put(loginWay, (IsnsdkAuthChannel) Class.forName(loginClassName)
                            .getDeclaredConstructor()
                            .newInstance());
                    landenexLog.i("gatherChannels, loginWay:" + loginWay);
                }catch (ClassNotFoundException e){
                    continue;
                }
            }
        }catch (Exception e) {
            landenexLog.exception(e);
        }

        return authChannelMap;
    }

    /**
     * 初始化
     */
    void init(Activity gameActivity, String authConfig);

    /**
     * 登录
     */
    default void login(IAuthCallback callback) {}

    /**
     * 登出
     */
    default void logout(IAuthCallback callback) {}

    default void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
