/*
 * The single entry point the host talks to. createLandenexLib loads the implementation class by
 * reflection. The host then forwards application and activity lifecycle events to it and calls
 * login, purchase, event tracking, and the like. Lifecycle hooks and agreement methods have empty
 * or fixed defaults, so an implementation overrides only what it needs, while the remaining
 * methods are abstract.
 */
package com.landenex.android.share;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.JsMessageCallback;
import com.landenex.android.share.utils.landenexLog;

public interface IsnsdkLib {

    /**
     * Needs an accessible no-argument constructor. Any failure, including one thrown by
     * getSDKType, is logged and returns null, so callers must check the result.
     */
    static IsnsdkLib createLandenexLib() {
        try {
            String libClassName = "com.landenex.android.lib.landenexLib";
            IsnsdkLib obj = (IsnsdkLib) Class.forName(libClassName).newInstance();
            landenexLog.i("create landenexLib: " + obj.getSDKType());
            return obj;
        }
        catch (Exception e) {
            landenexLog.e("create landenexLib failed, " + e.getMessage());
            return null;
        }
    }

    /**
     * init sdk
     */
    void init(Activity activity, String initJson, JsMessageCallback callback);

    String getSDKType();

    default void onApplicationAttachBaseContext(Application app, Context base) {}

    default void onApplicationCreate(Application app) {}

    default void onActivityCreate(Activity activity, Bundle savedInstanceState) {}

    default void onActivityStart(Activity activity) {}

    default void onActivityPause(Activity activity) {}

    default void onActivityResume(Activity activity) {}

    default void onActivityRestart(Activity activity) {}

    default void onActivityDestroy(Activity activity) {}

    default void onActivityStop(Activity activity) {}

    default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    default void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

    default void onActivityNewIntent(Activity activity, Intent data) {}

    void pause();

    void resume();

    void showFloatView(boolean visible);

    void showUserCenter(boolean visible);

    /**
     * 销毁
     */
    void shut();

    /**
     * 设置语言
     */
    void setLanguage(String lang);

    /**
     * 登录
     */
    void login();

    /**
     * 注销登录
     */
    void logout();

    /**
     * 支付
     */
    void purchase(String paramJsonStr, IPurchaseCallback callback);

    /**
     * 收集事件
     */
    void trackEvent(String paramJsonStr);

    /**
     * 收集事件（新）
     */
    void trackAdEvent(String name, String data);

    /**
     * 执行javascript
     */
    void executeJavaScript(String script);

    void openUrl(String url);

    default void showAgreement(Activity activity, int agreementItem, JsMessageCallback jsMessageCallback){}

    /**
     * By default, agreement is reported as already confirmed. This sends "initAgreement"
     * synchronously with code 1000 and agreementConfirmed true, so a flow waiting on agreement
     * goes on at once. The callback must not be null.
     */
    default void initAgreement(Activity activity, String params, JsMessageCallback jsMessageCallback){
        landenexLog.i("IsnsdkLib default initAgreement");
        jsMessageCallback.onJsMessage("initAgreement", "{\"code\": 1000, \"data\": {\"agreementConfirmed\": true}}");
    }

    /**
     * Acknowledges immediately under "agreeAgreement" with an empty JSON object.
     */
    default void confirmAgreement(Activity activity, JsMessageCallback jsMessageCallback){
        jsMessageCallback.onJsMessage("agreeAgreement", "{}");
    }

    /**
     * Matches the initAgreement default: agreement counts as confirmed unless an implementation
     * overrides this.
     */
    default boolean getAgreementConfirmed(Activity activity){
        return true;
    }

    default void anti(){}

    /**
     * 退出游戏
     */
    default void exitGame() {

    }



}
