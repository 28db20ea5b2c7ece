/*
 * Static bridge between the game and one lazily created IsnsdkLib instance held in sLandenexLib. The
 * application hooks create that instance, the activity hooks forward lifecycle events to it, and
 * the other public methods are entry points for the game that check the instance and then usually
 * post the library call to the UI thread of UnityPlayer.currentActivity. Results return through
 * jsMessageCallback or a purchase callback into sendMessageToUnity, which wraps them as JSON for
 * the LANDENEXLibrary game object. Methods that use the library do nothing until an application hook
 * has created it.
 */
package com.landenex.android.unityplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.landenex.android.qrscanner.landenexQrScanner;
import com.landenex.android.share.IsnsdkLib;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.JsMessageCallback;
import com.landenex.android.share.permission.landenexPermission;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexResourceTools;
import com.landenex.android.share.utils.landenexTools;
import com.unity3d.player.UnityPlayer;

public class landenexUnityPlugin {
    private static final String TAG = "landenexUnityPlugin";
    /**
     * The one library instance shared by every method; it stays null until checkLandenex succeeds,
     * and nearly every method tests it and returns after logging when it is null.
     */
    private static IsnsdkLib sLandenexLib = null;
    /**
     * UnitySendMessage finds the receiver by this name, so a game object with exactly this name,
     * with a script that has an OnAndroidMessage method, must exist in the running scene.
     */
    private static final String UNITY_GAME_OBJ = "LANDENEXLibrary";

    /**
     * Passed to the library's agreement and init calls; it relays each type and content pair
     * unchanged to Unity.
     */
    private static final JsMessageCallback jsMessageCallback = (type, content) -> {
        landenexLog.d(TAG + ".jsMessageCallback, " + type);
        sendMessageToUnity(type, content);
    };

    /**
     * Builds one JSON string from the pair: type "login" with content "abc" becomes
     * {"type":"login","content":"abc"}, which is delivered as the single string argument of
     * OnAndroidMessage.
     */
    private static void sendMessageToUnity(final String type, final String content) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type", type);
        jsonObject.addProperty("content", content);
        String msg = jsonObject.toString();

        landenexLog.i("sendMessageToUnity: " + msg);
        // With no current activity the message is dropped, not queued, so anything sent before the
        // Unity activity exists is lost.
        if (UnityPlayer.currentActivity == null) {
            landenexLog.e("sendMessageToUnity, UnityPlayer.currentActivity is null");
            return;
        }

        // For login messages the user center call is posted to the UI thread before the send
        // below, so it is only queued and may run after Unity already has the message.
        if (null != landenexUnityPlugin.sLandenexLib && type.equals("login")) {
            landenexLog.i("sendMessageToUnity: try close user center");
            UnityPlayer.currentActivity.runOnUiThread(() -> sLandenexLib.showUserCenter(false));
        }

        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJ, "OnAndroidMessage", msg);
        landenexLog.i("sendMessageToUnity end2: " + type);
    }

    /**
     * Creates the library on the first successful call and keeps that instance for the rest of the
     * process; an exception from createLandenexLib leaves the field null so a later hook can try
     * again.
     */
    private static void checkLandenex(final Application application) throws Exception {
        if (null == sLandenexLib) {
            sLandenexLib = IsnsdkLib.createLandenexLib();
        }
    }

    /**
     * If creation throws, the library hook is skipped here and onApplicationCreate gets a second
     * attempt.
     */
    public static void onApplicationAttachBaseContext(final Application application, final Context context) {
        try {
            checkLandenex(application);
        } catch (Exception e) {
            landenexLog.e(TAG + ".onApplicationAttachBaseContext, checkLandenex failed" + e.getMessage());
            landenexLog.e(e.getStackTrace());
            return;
        }

        landenexLog.i(TAG + ".onApplicationAttachBaseContext");

        sLandenexLib.onApplicationAttachBaseContext(application, context);
    }

    /**
     * Retries creation when attachBaseContext failed; only on success does the library receive the
     * application create event.
     */
    public static void onApplicationCreate(final Application application) {
        try {
            checkLandenex(application);
        } catch (Exception e) {
            landenexLog.e(TAG + ".onApplicationCreate, checkLandenex failed" + e.getMessage());
            landenexLog.e(e.getStackTrace());
            return;
        }

        landenexLog.i(TAG + ".onApplicationCreate");

        sLandenexLib.onApplicationCreate(application);
    }

    /**
     * This and the lifecycle forwards below share one pattern: without a library they log and
     * return, otherwise they pass the call through with the same arguments.
     */
    public static void onActivityCreate(final Activity activity, final Bundle bundle) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".onActivityCreate, invalidate sdk type");
            return;
        }

        landenexLog.i(TAG + ".onActivityCreate");

        sLandenexLib.onActivityCreate(activity, bundle);
    }

    public static void onActivityStart(final Activity activity) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".onActivityStart, invalidate sdk type");
            return;
        }

        landenexLog.i(TAG + ".onActivityStart");

        sLandenexLib.onActivityStart(activity);
    }

    public static void onActivityRestart(final Activity activity) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".onActivityRestart, invalidate sdk type");
            return;
        }

        landenexLog.i(TAG + ".onActivityRestart");

        sLandenexLib.onActivityRestart(activity);
    }

    public static void onActivityPause(final Activity activity) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".onActivityPause, invalidate sdk type");
            return;
        }

        landenexLog.i(TAG + ".onActivityPause");

        sLandenexLib.onActivityPause(activity);
    }

    public static void onActivityResume(final Activity activity) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".onActivityResume, invalidate sdk type");
            return;
        }

        landenexLog.i(TAG + ".onActivityResume");

        sLandenexLib.onActivityResume(activity);
    }

    public static void onActivityStop(final Activity activity) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".onActivityStop, invalidate sdk type");
            return;
        }

        landenexLog.i(TAG + ".onActivityStop");

        sLandenexLib.onActivityStop(activity);
    }

    public static void onActivityDestroy(final Activity activity) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".onActivityDestroy, invalidate sdk type");
            return;
        }

        landenexLog.i(TAG + ".onActivityDestroy");

        sLandenexLib.onActivityDestroy(activity);
    }

    public static void onActivityNewIntent(final Activity activity, final Intent intent) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".onActivityNewIntent, invalidate sdk type");
            return;
        }

        landenexLog.i(TAG + ".onActivityNewIntent");

        sLandenexLib.onActivityNewIntent(activity, intent);
    }

    public static void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".onActivityResult, invalidate sdk type");
            return;
        }

        // The log includes the concrete class name of the library, showing which implementation
        // createLandenexLib returned.
        landenexLog.i(TAG + ".onActivityResult," + requestCode + "," + resultCode + "," + sLandenexLib.getClass().getName());

        // 判断是否是扫码回调
        landenexQrScanner.onActivityResult(activity, requestCode, resultCode, data);

        // The QR scanner is given every result first, whatever the requestCode, and the library
        // then receives the same result as well.
        sLandenexLib.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Needs both the library and a current activity; unlike the agreement calls below it runs on
     * the calling thread instead of posting to the UI thread, and its replies arrive through
     * jsMessageCallback.
     */
    public static void initAgreement(final String params) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".initAgreement, invalidate sdk type");
            return;
        }

        if (UnityPlayer.currentActivity == null) {
            landenexLog.e(TAG + ".initAgreement, currentActivity is null");
            return;
        }

        landenexLog.i(TAG + ".initAgreement:" + params);

        sLandenexLib.initAgreement(UnityPlayer.currentActivity, params, jsMessageCallback);
    }

    public static void confirmAgreement() {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".confirmAgreement, invalidate sdk type");
            return;
        }

        landenexLog.i(TAG + ".confirmAgreement");

        UnityPlayer.currentActivity.runOnUiThread(() -> sLandenexLib.confirmAgreement(UnityPlayer.currentActivity, jsMessageCallback));
    }

    /**
     * The which value is passed to the library unchanged, and the call runs later on the UI
     * thread.
     */
    public static void showAgreement(final int which) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".showAgreement, invalidate sdk type");
            return;
        }

        landenexLog.i(TAG + ".showAgreement");

        UnityPlayer.currentActivity.runOnUiThread(() -> sLandenexLib.showAgreement(UnityPlayer.currentActivity, which, jsMessageCallback));
    }

    /**
     * Needs both the library and a current activity. The QR scanner is initialised right away on
     * the calling thread with the same init json, while the library init is only posted, so the
     * scanner is always set up before the library init runs.
     */
    public static void init(final String initJson) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".init, invalidate sdk type");
            return;
        }


        if (UnityPlayer.currentActivity == null) {
            landenexLog.e(TAG + ".initAgreement, currentActivity is null");
            return;
        }

        landenexLog.i(TAG + ".init, " + initJson);

        // 初始化扫码SDK
        landenexQrScanner.init(initJson);

        UnityPlayer.currentActivity.runOnUiThread(() -> sLandenexLib.init(UnityPlayer.currentActivity, initJson, jsMessageCallback));
    }

    /**
     * Like exitGame, logout, anti, pause and resume below: log, check the library, then post the
     * call to the UI thread; with no current activity the call is skipped without an error log.
     */
    public static void shut() {
        landenexLog.i(TAG + ".shut");

        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".shut, invalidate sdk type");
            return;
        }

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(sLandenexLib::shut);
        }
    }

    public static void exitGame() {
        landenexLog.i(TAG + ".exitGame");

        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".exitGame, invalidate sdk type");
            return;
        }

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(sLandenexLib::exitGame);
        }
    }

    public static void login() {
        landenexLog.i(TAG + ".login");

        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".login, invalidate sdk type");
            return;
        }

        if (UnityPlayer.currentActivity == null) {
            landenexLog.e(TAG + ".login, no init");
            return;
        }

        // The agreement check runs on the UI thread just before login, so it sees any confirmation
        // that was posted to that thread earlier.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            // 检查是否同意了协议
            if (!sLandenexLib.getAgreementConfirmed(UnityPlayer.currentActivity)) {
                landenexLog.e(TAG + ".login, no confirm agreement");

                // Looks up a localized string resource by name; without confirmation the user only
                // sees this toast, and the library login is never called.
                String needConfirmAgreement = landenexResourceTools.getString(UnityPlayer.currentActivity, "needConfirmAgreement");
                landenexTools.showToast(UnityPlayer.currentActivity, needConfirmAgreement);
                return;
            }

            sLandenexLib.login();
        });
    }

    public static void logout() {
        landenexLog.i(TAG + ".logout");

        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".logout, invalidate sdk type");
            return;
        }

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(sLandenexLib::logout);
        }
    }

    public static void anti() {
        landenexLog.i(TAG + ".anti");

        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".anti, invalidate sdk type");
            return;
        }

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(sLandenexLib::anti);
        }
    }

    public static void pause() {
        landenexLog.i(TAG + ".pause");

        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".pause, invalidate sdk type");
            return;
        }

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(sLandenexLib::pause);
        }
    }

    public static void resume() {
        landenexLog.i(TAG + ".resume");

        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".resume, invalidate sdk type");
            return;
        }

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(sLandenexLib::resume);
        }
    }

    /**
     * The flag is passed through unchanged; the call runs later on the UI thread and is skipped
     * when there is no current activity.
     */
    public static void showUserCenter(final boolean visible) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".showUserCenter, invalidate sdk type");
            return;
        }

        landenexLog.d(TAG + ", showUserCenter, " + visible);

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(() -> sLandenexLib.showUserCenter(visible));
        }
    }

    public static void showFloatView(final boolean bShow) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".showFloatView, invalidate sdk type");
            return;
        }

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(() -> sLandenexLib.showFloatView(bShow));
        }
    }

    /**
     * The url is handed to the library as given, with no parsing here.
     */
    public static void openUrl(final String url) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".openUrl, invalidate sdk type");
            return;
        }

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(() -> sLandenexLib.openUrl(url));
        }
    }

    /**
     * The info string goes to the library as given; the outcome comes back as a "purchase" message
     * whose content is itself a JSON string nested inside the outer JSON, so the receiver parses
     * twice.
     */
    public static void purchase(final String info) {
        landenexLog.i(TAG + ".purchase:" + info);

        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".purchase, invalidate sdk type");
            return;
        }

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(() -> sLandenexLib.purchase(info, new IPurchaseCallback() {
                @Override
                public void onSuccess(String sn) {
                    JsonObject jsonObject = new JsonObject();
                    // Success with sn "A1" yields content
                    // {"code":1000,"msg":"succeed","data":{"order_id":"A1"}}; a failure carries
                    // the library's own code and msg and has no data object.
                    jsonObject.addProperty("code", 1000);
                    jsonObject.addProperty("msg", "succeed");

                    JsonObject dataJson = new JsonObject();
                    dataJson.addProperty("order_id", sn);
                    jsonObject.add("data", dataJson);

                    sendMessageToUnity("purchase", jsonObject.toString());
                }

                @Override
                public void onFailed(int code, String msg) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("code", code);
                    jsonObject.addProperty("msg", msg);

                    sendMessageToUnity("purchase", jsonObject.toString());
                }
            }));
        }
    }

    /**
     * Returns at once; the script body is passed unchanged to the library later on the UI thread,
     * and no result is returned to the caller.
     */
    public static void executeJavaScript(final String jsBody) {
        landenexLog.i(TAG + ".executeJavaScript");
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".executeJavaScript, invalidate sdk type");
            return;
        }

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                sLandenexLib.executeJavaScript(jsBody);
            });
        }
    }

    /**
     * The permission helper receives the result before the library check, so it is always
     * notified, even when the library was never created.
     */
    public static void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        landenexLog.i(TAG + ".onRequestPermissionsResult:" + requestCode);

        landenexPermission.onRequestPermissionsResult(UnityPlayer.currentActivity, requestCode, permissions, grantResults);

        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".onRequestPermissionsResult, invalidate sdk type");
            return;
        }
        sLandenexLib.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * This and the gallery and brightness helpers below do not use the library, so they still work
     * when creation failed; they need only a current activity.
     */
    public static void saveImageDataToGallery(final String dataInBase64, final String imageName, final boolean enableFlipY) {
        landenexLog.i(TAG + ".saveImageDataToGallery:" + imageName);

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                landenexTools.saveImageDataToGallery(UnityPlayer.currentActivity, dataInBase64, imageName, enableFlipY);
            });
        }
    }

    public static void saveScreenToGallery() {
        landenexLog.i(TAG + ".saveScreenToGallery");

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                landenexTools.saveScreenToGallery(UnityPlayer.currentActivity);
            });
        }
    }

    public static void setScreenBrightness(final int iBrightness) {
        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                landenexTools.setScreenBrightness(UnityPlayer.currentActivity, iBrightness);
            });
        }
    }

    /**
     * Runs synchronously on the calling thread and returns the helper's value directly, with no
     * UI-thread hop.
     */
    public static int getSystemScreenBrightness() {
        return landenexTools.getSystemScreenBrightness(UnityPlayer.currentActivity);
    }

    /**
     * Unlike most calls, a missing current activity does not drop the event: it is passed to the
     * library directly on the calling thread.
     */
    public static void trackEvent(String jsonParams) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".trackEvent, invalidate sdk type");
            return;
        }

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                sLandenexLib.trackEvent(jsonParams);
            });
        } else {
            sLandenexLib.trackEvent(jsonParams);
        }
    }

    /**
     * Same delivery rule as trackEvent: posted to the UI thread when an activity exists, called
     * directly on the calling thread otherwise.
     */
    public static void trackAdEvent(String eventId, String jsonParams) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".trackAdEvent, invalidate sdk type");
            return;
        }

        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                sLandenexLib.trackAdEvent(eventId, jsonParams);
            });
        } else {
            sLandenexLib.trackAdEvent(eventId, jsonParams);
        }
    }

    public static void setLanguage(String langcode) {
        if (null == sLandenexLib) {
            landenexLog.e(TAG + ".setLanguage, invalidate sdk type");
            return;
        }

        // Calls the library directly on the calling thread, without posting to the UI thread.
        sLandenexLib.setLanguage(langcode);
    }

    // 扫码
    public static void qrCodeValidate(final String accessToken) {
        // 扫描二维码
        if (UnityPlayer.currentActivity != null) {
            // The access token is passed to the scanner unchanged; this path needs only a current
            // activity, not the library.
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                landenexQrScanner.qrCodeValidate(UnityPlayer.currentActivity, accessToken);
            });
        }
    }
}
