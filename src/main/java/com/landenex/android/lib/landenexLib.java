/*
 * Bridges a host app to a web-based user center dialog that runs JavaScript, plus a set of
 * pluggable login and payment channels. init must run first: it stores the activity and JS
 * callback, builds the init script the dialog is created with, and fills the channel maps that the
 * other methods read. Commands from the host become handleUEMessage(...) script calls run in the
 * lazily created dialog, queued until the dialog reports it is initialized. Messages coming back
 * from the dialog are forwarded to the host's JsMessageCallback. Channel login and payment results
 * are returned either as script calls or through purchase callbacks on the UI thread.
 */
package com.landenex.android.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.landenex.android.agreement.landenexAgreementActivity;
import com.landenex.android.agreement.landenexAgreementDialog;
import com.landenex.android.share.Constants;
import com.landenex.android.share.IsnsdkAuthChannel;
import com.landenex.android.share.IsnsdkLib;
import com.landenex.android.share.IsnsdkPayChannel;
import com.landenex.android.share.LoadingDialog;
import com.landenex.android.share.callback.IAuthCallback;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.JsMessageCallback;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexMessageBox;
import com.landenex.android.share.utils.landenexResourceTools;
import com.landenex.android.share.utils.landenexToast;
import com.landenex.android.share.utils.landenexTools;

import java.util.Map;

public class landenexLib implements IsnsdkLib {
    /**
     * Keyed by channel name and built in init from enableLoginList; otherLogin and otherLogout
     * look channels up by that name, and the field stays null until init reaches that step.
     */
    protected Map<String, IsnsdkAuthChannel> mAuthChannelSDKs;
    /**
     * Built in init from payWayList; purchase uses the first value, otherPay looks one up by name,
     * and onActivityResult and a successful login notify every entry.
     */
    protected Map<String, IsnsdkPayChannel> mPayChannelSDKs;
    protected AdManager mAdManager = new AdManager();

    /**
     * Receives the "init" result and every message the dialog relays through onJsMessage.
     */
    private JsMessageCallback jsMessageCallback;
    protected Activity mActivity;

    private String mDeviceId;
    private String mLanguage;
    /**
     * JavaScript call built by init and handed to each newly created dialog; null if init failed
     * before building it.
     */
    private String mInitScript;
    /**
     * Created lazily by createUserCenterDialog and set back to null by the dialog's onClear
     * callback, so every use checks for null again.
     */
    private landenexUserCenterDialog userCenterDialog;
    /**
     * Set only on purchase's fallback path and cleared at the start of every purchase; otherPay
     * reports its result here.
     */
    private IPurchaseCallback mPurchaseCallback;
    /**
     * True only when pause hid a dialog that was showing, so resume reshows it only in that case.
     */
    private boolean userCenterDialogPauseVisible = false;

    @Override
    public void onApplicationCreate(Application application) {
        landenexLog.i( "landenexLib, onApplicationCreate");
        mAdManager.onApplicationCreate(application);
    }

    @Override
    public void initAgreement(Activity activity, String params, JsMessageCallback callback) {
        landenexAgreementActivity.initAgreement(activity, params, callback);
    }

    @Override
    public void confirmAgreement(Activity activity, JsMessageCallback callback) {
        landenexAgreementActivity.confirmAgreement(activity, callback);
    }

    @Override
    public void showAgreement(Activity activity, int type, JsMessageCallback callback) {
        landenexAgreementActivity.showAgreement(activity, type, callback);
    }

    @Override
    public boolean getAgreementConfirmed(Activity activity) {
        return landenexAgreementActivity.getConfirm(activity);
    }

    /**
     * Any exception, such as a missing "deviceId", or a missing list when the manifest gives none,
     * lands in the catch and reports code -1 instead of 1000.
     */
    @Override
    public void init(Activity activity, String inParams, JsMessageCallback callback) {
        mActivity = activity;
        jsMessageCallback = callback;

        try {
            JsonObject jsonObject = landenexGsonUtil.fromJson(inParams, JsonObject.class);
            mDeviceId = jsonObject.get("deviceId").getAsString();

            // A non-empty manifest meta-data value wins and is written into the JSON so the init
            // script carries it; otherwise the list must be present in inParams or getAsString
            // fails on null.
            String enableLoginList = landenexTools.getApplicationMetaValue(activity.getApplicationContext(), "com.landenex.android.EnableLoginList");
            String payWayList = landenexTools.getApplicationMetaValue(activity.getApplicationContext(), "com.landenex.android.PayWayList");

            if (enableLoginList != null && !enableLoginList.isEmpty()) {
                jsonObject.addProperty("enableLoginList", enableLoginList);
            } else {
                enableLoginList = jsonObject.get("enableLoginList").getAsString();
            }

            if (payWayList != null && !payWayList.isEmpty()) {
                jsonObject.addProperty("payWayList", payWayList);
            } else {
                payWayList = jsonObject.get("payWayList").getAsString();
            }

            jsonObject.addProperty("handlerName", "init");
            // Backslashes and single quotes are escaped because the JSON sits inside a
            // single-quoted JS string, e.g. a value O'Neil becomes O\'Neil.
            mInitScript = "handleUEMessage('" + jsonObject.toString().replace("\\", "\\\\").replace("'", "\\'") + "')";

            // On re-init an existing dialog is only dismissed; the field itself is cleared only by
            // the dialog's onClear callback.
            if (userCenterDialog != null) {
                userCenterDialog.dismiss();
            }

            // Each channel receives the original inParams, not the merged JSON with manifest
            // values.
            mAuthChannelSDKs = IsnsdkAuthChannel.gatherChannels(enableLoginList);
            for (Map.Entry<String, IsnsdkAuthChannel> entry : mAuthChannelSDKs.entrySet()) {
                entry.getValue().init(activity, inParams);
            }

            mPayChannelSDKs = IsnsdkPayChannel.gatherChannels(payWayList);
            for (Map.Entry<String, IsnsdkPayChannel> entry : mPayChannelSDKs.entrySet()) {
                entry.getValue().init(activity, inParams);
            }

            // Success is reported only after every channel has initialized; a channel throwing
            // here reports -1 with the maps possibly already replaced.
            this.jsMessageCallback.onJsMessage("init", "{\"code\": 1000,\"data\": {} }");
            landenexLog.i("landenexLib.init succeed, " + activity.getLocalClassName());
        } catch (Exception e) {
            this.jsMessageCallback.onJsMessage("init", "{\"code\": -1,\"data\": {} }");
            landenexLog.e("landenexLib.init failed, " + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }

    }

    @Override
    public void shut() {
        // Only the dialog is dismissed; the activity, callbacks and channel maps are kept.
        if (mActivity != null) {
            if (userCenterDialog != null) {
                userCenterDialog.dismiss();
            }
            landenexLog.i("landenexLib SDK shut");
        } else {
            landenexLog.e("landenexLib SDK shut, mActivity is null");
        }
    }

    @Override
    public void pause() {
        landenexLog.i("landenexLib, pause");
        if (mActivity != null) {
            // The dialog is checked and hidden on the UI thread, and the flag is written there
            // too.
            mActivity.runOnUiThread(() -> {
                if (userCenterDialog != null && userCenterDialog.isShowing()) {
                    landenexLog.i("pause, hide dialog");
                    userCenterDialogPauseVisible = true;
                    userCenterDialog.hide();
                } else {
                    userCenterDialogPauseVisible = false;
                }
            });
        }
    }

    @Override
    public void resume() {
        landenexLog.i("landenexLib, resume");
        // The flag is cleared right after posting, so a second resume without a pause does not
        // reshow the dialog.
        if (mActivity != null && userCenterDialogPauseVisible) {
            mActivity.runOnUiThread(() -> {
                    if (userCenterDialog != null) {
                        landenexLog.i("resume, show dialog");
                        userCenterDialog.show();
                    }
            });
            userCenterDialogPauseVisible = false;
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        landenexLog.i( "landenexLib, onActivityResult," + "requestCode:" + requestCode + ", resultCode:" + resultCode);
        // REQUEST_CODE_OPEN_URL is the request code openUrl uses for landenexWebActivity; a
        // successful result carrying "localhost" becomes a handleUEMessage call whose handlerName
        // is that extra's value.
        // Every other request code goes to all pay channels first, then all auth channels.
        if (requestCode == Constants.REQUEST_CODE_OPEN_URL) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("localhost")) {
                try {
                    String localhost = data.getStringExtra("localhost");
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("handlerName", localhost);

                    // Backtick template literal; toTemplateLiteralText escapes the characters that
                    // could break out of it.
                    String callString = "handleUEMessage(`" + toTemplateLiteralText(jsonObject) + "`)";
                    executeJavaScript(callString);

                    landenexLog.i("landenexLib, onActivityResult, OPEN_URL_CODE, has localhost," + localhost);
                } catch(Exception e) {
                    landenexLog.e("landenexLib, onActivityResult, OPEN_URL_CODE, has localhost, " + e.getMessage());
                    landenexLog.e(e.getStackTrace());
                }
            }
        } else {
            if (mPayChannelSDKs != null && !mPayChannelSDKs.isEmpty()) {
                for (Map.Entry<String, IsnsdkPayChannel> entry : mPayChannelSDKs.entrySet()) {
                    entry.getValue().onActivityResult(requestCode, resultCode, data);
                }
            }

            if (mAuthChannelSDKs != null && !mAuthChannelSDKs.isEmpty()) {
                for (Map.Entry<String, IsnsdkAuthChannel> entry : mAuthChannelSDKs.entrySet()) {
                    entry.getValue().onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Builds the dialog with a callback that routes its requests back into this object; the landenex
     * alias reaches the outer instance from inside the anonymous class.
     */
    private void createUserCenterDialog() {
        landenexLib landenex = this;
        userCenterDialog = landenexUserCenterDialog.create(mActivity, mInitScript, new landenexUserCenterDialog.Callback() {
            @Override
            public void onOpenUrl(String url) {
                landenex.openUrl(url);
            }

            @Override
            public void onClear() {
                // Nulling the field here makes the next showUserCenter or executeJavaScript build
                // a fresh dialog.
                userCenterDialog = null;
            }

            @Override
            public String getLanguage() {
                return landenex.mLanguage;
            }

            @Override
            public String getDeviceId() {
                return mDeviceId;
            }

            @Override
            public void trackAdEvent(String name, String data) {
                landenex.trackAdEvent(name, data);
            }

            @Override
            public void onJsMessage(String name, String data) {
                // A "login" message with code 1000 makes every pay channel run startQuery before
                // the message is forwarded; a parse failure is only logged and the message is
                // still forwarded.
                if (name.equalsIgnoreCase("login")) {
                    try {
                        JsonObject jo = landenexGsonUtil.fromJson(data, JsonObject.class);
                        if (jo.has("code") && jo.get("code").getAsInt() == 1000) {
                            for (Map.Entry<String, IsnsdkPayChannel> entry : mPayChannelSDKs.entrySet()) {
                                entry.getValue().startQuery();
                            }
                        }
                    } catch (Exception e) {
                        landenexLog.e("parse login inResult failed, " + e.getLocalizedMessage());
                        landenexLog.exception(e);
                    }
                }
                jsMessageCallback.onJsMessage(name, data);
            }

            @Override
            public void otherLogin(String chName) {
                try {
                    // An unknown channel name is logged and returns without any reply to the
                    // script side.
                    IsnsdkAuthChannel authChannel = mAuthChannelSDKs.get(chName);
                    if (authChannel == null) {
                        landenexLog.e("otherLogin, not found auth channel," + chName);
                        return;
                    }

                    authChannel.login(new IAuthCallback() {
                        @Override
                        public void onLoginSucceed(String type, Map<String, String> data) {
                            landenexLog.i("otherLogin, onLoginSucceed, " + type);

                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("handlerName", "otherLoginResult");
                            jsonObject.addProperty("loginType", type);
                            jsonObject.addProperty("message", "succeed");

                            JsonObject dataObject = new JsonObject();
                            // Every entry of the channel's result map is copied as a string
                            // property under "data".
                            for (Map.Entry<String, String> entry : data.entrySet()) {
                                dataObject.addProperty(entry.getKey(), entry.getValue());
                            }
                            jsonObject.add("data", dataObject);

                            String callString = "handleUEMessage(`" + toTemplateLiteralText(jsonObject) + "`)";
                            executeJavaScript(callString);
                        }

                        // Failure uses the same handlerName as success; the error text goes in
                        // "message" and no "data" is sent.
                        @Override
                        public void onLoginFailed(String type, String error) {
                            landenexLog.e("otherLogin, onLoginFailed, " + type + ", err:" + error);

                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("handlerName", "otherLoginResult");
                            jsonObject.addProperty("loginType", type);
                            jsonObject.addProperty("message", error);

                            String callString = "handleUEMessage(`" + toTemplateLiteralText(jsonObject) + "`)";
                            executeJavaScript(callString);
                        }

                        @Override
                        public void onLogoutSucceed(String type) {
                            landenexLog.i("otherLogin, onLogoutSucceed, " + type);
                        }
                    });
                } catch (Exception e) {
                    landenexLog.e("landenexLib.otherLogin failed " + chName + "," + e.getLocalizedMessage());
                    landenexLog.exception(e);
                }
            }

            @Override
            public void otherLogout(String channel) {
                try {
                    IsnsdkAuthChannel authChannel = mAuthChannelSDKs.get(channel);
                    if (authChannel == null) {
                        return;
                    }

                    // Logout passes a null callback, so no result is sent back to the script side.
                    authChannel.logout(null);
                } catch (Exception e) {
                    landenexLog.e("landenexLib.otherLogout failed " + channel + "," + e.getLocalizedMessage());
                    landenexLog.exception(e);
                }
            }

            @Override
            public void otherPay(String channel, String productInfo) {
                try {
                    // The result, including a missing channel or an exception, is shown as a toast
                    // and then reported to mPurchaseCallback on the UI thread; that callback is
                    // the one stored by purchase's fallback path.
                    IsnsdkPayChannel payChannel = mPayChannelSDKs.get(channel);
                    if (payChannel != null) {
                        payChannel.purchase(productInfo, new IPurchaseCallback() {
                            @Override
                            public void onSuccess(String data) {
                                landenexToast.show(mActivity, "pay_success");
                                mActivity.runOnUiThread(()->{
                                    mPurchaseCallback.onSuccess(data);
                                });
                            }

                            @Override
                            public void onFailed(int code, String message) {
                                landenexToast.showWithMessage(mActivity, "pay_failed", message);
                                mActivity.runOnUiThread(()->{
                                    mPurchaseCallback.onFailed(code, message);
                                });
                            }
                        });
                    } else {
                        landenexToast.showWithMessage(mActivity, "pay_failed", "not found pay channel");
                        mActivity.runOnUiThread(()->{
                            mPurchaseCallback.onFailed(-1, "not found pay channel");
                        });
                    }
                } catch (Exception e) {
                    landenexLog.e("landenexLib.otherP failed " + channel + "," + e.getLocalizedMessage());
                    landenexLog.exception(e);
                    landenexToast.showWithMessage(mActivity, "pay_failed", e.getLocalizedMessage());
                    mActivity.runOnUiThread(()->{
                        mPurchaseCallback.onFailed(-1, e.getLocalizedMessage());
                    });
                }
            }
        });
    }

    @Override
    public void showUserCenter(boolean visible) {
        landenexLog.d("landenexLib, showUserCenter, " + visible);

        if (mActivity == null) {
            landenexLog.e("landenexLib, showUserCenter, mActivity is null");
            return;
        }

        // A hide request with no dialog does nothing; a show request creates the dialog first.
        if (userCenterDialog == null) {
            if (!visible) {
                return;
            }
            createUserCenterDialog();
        }

        // Until the dialog is initialized, the request is queued. The queued lambda checks the
        // field again because onClear may have nulled it in the meantime.
        if (!userCenterDialog.mInitialized) {
            userCenterDialog.addInitializeCallback((dialog)->{
                landenexLog.i("landenexLib, showUserCenter, delay execute, " + visible);
                if (userCenterDialog != null) {
                    if (visible) {
                        landenexLog.i("landenexLib, showUserCenter true");
                        userCenterDialog.show();
                    } else {
                        landenexLog.i("landenexLib, showUserCenter false");
                        userCenterDialog.dismiss();
                    }
                } else {
                    landenexLog.e("landenexLib, showUserCenter, delay execute, userCenterDialog is null");
                }
            });
        } else {
            if (visible) {
                landenexLog.i("landenexLib, showUserCenter true");
                userCenterDialog.show();
            } else {
                landenexLog.i("landenexLib, showUserCenter false");
                userCenterDialog.dismiss();
            }
        }
    }

    @Override
    public void showFloatView(boolean visible) {
        landenexLog.e("landenexLib, showFloatView," + visible);
    }

    @Override
    public void purchase(String purchaseParams, IPurchaseCallback callback) {
        // Requires init to have built the pay map; an empty map or missing activity fails at once
        // with code 1 and no loading dialog.
        if (mPayChannelSDKs.isEmpty()) {
            landenexLog.e("landenexLib, purchase failed, not found channels");
            callback.onFailed(Constants.ERROR_BAD_REQUEST, Constants.ERROR_MSG_BAD_REQUEST);
            return;
        } else if (mActivity == null) {
            landenexLog.e("landenexLib, purchase failed, mActivity is null");
            callback.onFailed(Constants.ERROR_BAD_REQUEST, Constants.ERROR_MSG_BAD_REQUEST);
            return;
        }

        // Cleared so a callback from an earlier fallback purchase is not reused by otherPay.
        mPurchaseCallback = null;
        // Only the first channel in the map's iteration order is used; which one that is depends
        // on the map gatherChannels returns.
        IsnsdkPayChannel payChannel = mPayChannelSDKs.values().iterator().next();

        if (payChannel != null) {
            // The loading dialog is shown before the channel starts, so a channel that answers at
            // once still closes it.
            LoadingDialog.show(mActivity);
            // Channel results are moved to the UI thread, where the toast, the caller's callback
            // and closing the loading dialog happen in that order.
            payChannel.purchase(purchaseParams, new IPurchaseCallback() {
                @Override
                public void onSuccess(String data) {

                    mActivity.runOnUiThread(()->{
                        landenexToast.show(mActivity, "pay_success");
                        callback.onSuccess(data);

                        LoadingDialog.dismissDialog();
                    });
                }

                @Override
                public void onFailed(int code, String message) {
                    mActivity.runOnUiThread(()->{
                        landenexToast.showWithMessage(mActivity, "pay_failed", message);
                        callback.onFailed(code, message);

                        LoadingDialog.dismissDialog();
                    });
                }
            });
        } else {
            // Fallback path: the purchase runs in the dialog's script, and the result comes back
            // through otherPay to this stored callback.
            mPurchaseCallback = callback;

            try {
                JsonObject jsonObject = landenexGsonUtil.fromJson(purchaseParams, JsonObject.class);

                String payload = jsonObject.get("payLoad").getAsString();
                jsonObject.remove("payLoad");
                jsonObject.addProperty("payLoad", payload);
                jsonObject.addProperty("handlerName", "purchase");

                // The dialog is shown before the purchase message is sent; both are queued if the
                // dialog is not yet initialized.
                showUserCenter(true);

                final String callString = "handleUEMessage(`" + toTemplateLiteralText(jsonObject) + "`)";
                executeJavaScript(callString);
            } catch (Exception e) {
                landenexLog.e("landenexLib, other purchase failed, " + e.getMessage());
                landenexLog.e(e.getStackTrace());
                callback.onFailed(Constants.ERROR_BAD_REQUEST, Constants.ERROR_MSG_BAD_REQUEST);
            }
        }
    }

    @Override
    public void executeJavaScript(String script) {
        landenexLog.d("landenexLib, executeJavaScript");
        if (mActivity == null) {
            landenexLog.e("landenexLib, executeJavaScript failed, mActivity is null");
            return;
        }

        // Running a script creates the dialog if needed without showing it, so login, logout and
        // anti work while it is hidden.
        if (userCenterDialog == null) {
            createUserCenterDialog();
        }

        if (!userCenterDialog.mInitialized) {
            userCenterDialog.addInitializeCallback((dialog)->{
                landenexLog.i("landenexLib, executeJavaScript, delay execute");

                if (userCenterDialog != null) {
                    userCenterDialog.executeJavaScript(script);
                } else {
                    landenexLog.e("landenexLib, executeJavaScript, delay execute, userCenterDialog is null");
                }
            });
        } else {
            userCenterDialog.executeJavaScript(script);
        }
    }

    @Override
    public void openUrl(String url) {
        if (mActivity != null)
        {
            landenexLog.i("landenexLib, openUrl:"+url);
            Intent intent = new Intent(mActivity, landenexWebActivity.class);
            intent.putExtra("url", url);
            // Started for result with REQUEST_CODE_OPEN_URL so onActivityResult can pass the web
            // page's "localhost" extra back to the script side.
            mActivity.startActivityForResult(intent, Constants.REQUEST_CODE_OPEN_URL);
        }
    }

    @Override
    public void trackEvent(String params) {
        landenexLog.d("trackEvent," + params);
    }

    @Override
    public void trackAdEvent(String name, String data) {
        mAdManager.trackAdEvent(name, data);
    }

    @Override
    public void setLanguage(String language) {
        mLanguage = language;
        // The language is also copied to a static field of landenexAgreementDialog; the dialog's
        // getLanguage reads mLanguage each time it is called.
        landenexAgreementDialog.mLanguage = language;
    }

    @Override
    public void exitGame() {
        landenexLog.i("landenexLib, exitGame.");

        if (mActivity == null) {
            landenexLog.e("landenexLib, activity is null.");
            return;
        }

        String message = landenexResourceTools.getString(mActivity, "landenex_exit_game_message");
        // The activity is finished only if the user confirms.
        landenexMessageBox.confirm(mActivity, null, message, ()->{
            mActivity.finish();
        });
    }

    @Override
    public void login() {
        // login, logout and anti each only send a fixed handler message through executeJavaScript.
        executeJavaScript("handleUEMessage(`{\"handlerName\": \"login\"}`)");
        landenexLog.i("landenexLib, login.");
    }

    @Override
    public void logout() {
        executeJavaScript("handleUEMessage(`{\"handlerName\": \"logout\"}`)");
        landenexLog.i("landenexLib, logout.");
    }

    @Override
    public void anti() {
        executeJavaScript("handleUEMessage(`{\"handlerName\": \"anti\"}`)");
        landenexLog.i("landenexLib, anti.");
    }

    @Override
    public String getSDKType() {
        return "LANDENEX";
    }

    /**
     * Escapes backslashes, backticks and dollar signs so the JSON can sit inside a JS template
     * literal without losing its own escapes, closing it or starting ${} interpolation, e.g. a`b$c
     * becomes a\`b\$c.
     */
    private static String toTemplateLiteralText(JsonObject jsonObject) {
        return jsonObject.toString().replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
    }

}
