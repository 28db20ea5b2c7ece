/*
 * Decides at startup whether the user must accept an agreement before the app goes on, and gives
 * static entry points that report and change that decision through a JsMessageCallback. The
 * decision is one boolean, "agreementConfirmed", in the private preferences file "landenexAgreement";
 * saveConfirm and getConfirm here and the dialog's own "init" handler all read and write it. Every
 * flow first needs initAgreementContent to succeed, because the dialog sends the script it builds
 * once the page reports it has mounted. onCreate reads manifest meta-data, then either starts the
 * activity named by "com.landenex.android.nextActivity" at once or shows the dialog and waits for
 * agree, disagree or close.
 */
package com.landenex.android.agreement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.JsonObject;
import com.landenex.android.share.callback.JsMessageCallback;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;
import com.landenex.android.share.utils.landenexWindow;

import java.util.Locale;

public class landenexAgreementActivity extends Activity {
    /**
     * Shows no UI. It only builds the dialog's init script from the JSON in paras and reports
     * through jsCallback: code -1 when that fails, otherwise code 1000 with the stored flag. Call
     * it before confirmAgreement or showAgreement, so the dialog has an init script to send.
     */
    static public void initAgreement(Activity activity, String paras,JsMessageCallback jsCallback){
        if(!landenexAgreementDialog.initAgreementContent(activity,paras)){
            landenexLog.e("landenexAgreementActivity.initAgreement failed");
            jsCallback.onJsMessage("initAgreement",   "{\"code\": -1, \"data\": {\"agreementConfirmed\": false}}");
        }
        else{
            // getConfirm falls back to false when nothing was ever saved, so a first run reports
            // agreementConfirmed false.
            if (getConfirm(activity)) {
                landenexLog.i("landenexAgreementActivity.initAgreement, has confirmed");
                jsCallback.onJsMessage("initAgreement", "{\"code\": 1000, \"data\": {\"agreementConfirmed\": true}}");
            }
            else{
                landenexLog.i("landenexAgreementActivity.initAgreement succeed， has no confirmed");
                jsCallback.onJsMessage("initAgreement", "{\"code\": 1000, \"data\": {\"agreementConfirmed\": false}}");
            }
        }
    }
    /**
     * The page answers the init script, and its answer arrives in onInit. The page is then told to
     * run its confirmAgreement handler. Agree and disagree both store the choice before they
     * forward it to jsCallback.
     */
    static public void confirmAgreement(final Activity activity, final JsMessageCallback jsCallback){
        landenexAgreementDialog.showDialog(activity,new landenexAgreementDialogCallback() {
            @Override
            public void onInit(landenexAgreementDialog agreementDialog,boolean agreementConfirmed) {
                // The dialog's "init" handler has already saved this same value before it calls
                // onInit, so the stored flag always matches what the page reported.
                saveConfirm(activity,agreementConfirmed);
                JsonObject jsonParms = new JsonObject();
                jsonParms.addProperty("handlerName", "confirmAgreement");
                // The backticks make a JavaScript template literal, so the double quotes inside
                // the JSON need no escaping.
                agreementDialog.executeJavaScript("handleUEMessage(`" + jsonParms.toString() + "`)");
            }

            @Override
            public void onClose(final landenexAgreementDialog dlg) {
                // Close leaves the stored flag as it is and sends nothing to jsCallback.
                dlg.dismiss();
            }

            @Override
            public void onAgree(final landenexAgreementDialog dlg) {
                saveConfirm(activity,true);
                jsCallback.onJsMessage("agreeAgreement",  "{}");
                // Dismissal is posted to the UI thread because this callback comes from the page's
                // JavaScript bridge call.
                activity.runOnUiThread(
                        () -> {
                            dlg.dismiss();
                        }
                );
            }
            @Override
            public void onDisagree(final landenexAgreementDialog dlg) {
                saveConfirm(activity,false);
                jsCallback.onJsMessage("disagreeAgreement",  "{}");
                activity.runOnUiThread(
                        () -> {
                            dlg.dismiss();
                        }
                );
            }
        });
    }
    /**
     * Only displays a document and never changes the stored flag. The code goes to the page as the
     * string "tid": code 3 gives {"handlerName":"showAgreement","tid":"3"}. Agree and disagree
     * fall to the interface's no-op defaults.
     */
    static public void showAgreement(final Activity activity, final int code,final JsMessageCallback jsCallback){
        landenexAgreementDialog.showDialog(activity,new landenexAgreementDialogCallback() {
            @Override
            public void onInit(landenexAgreementDialog agreementDialog,boolean agreementConfirmed) {
                JsonObject jsonParms = new JsonObject();
                jsonParms.addProperty("handlerName", "showAgreement");
                jsonParms.addProperty("tid", String.format(Locale.ROOT,"%d",code));
                agreementDialog.executeJavaScript("handleUEMessage(`" + jsonParms.toString() + "`)");
            }

            @Override
            public void onClose(final landenexAgreementDialog dlg) {
                activity.runOnUiThread(
                        () -> {
                            dlg.dismiss();
                        }
                );
            }


        });
    }
    /**
     * commit writes synchronously and reports success. A failed write is only logged, so
     * getConfirm keeps returning the old value.
     */
    static public void saveConfirm(Activity activity,boolean agreement){
        SharedPreferences pref = activity.getSharedPreferences("landenexAgreement", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("agreementConfirmed",agreement);
        if (editor.commit()) {
            landenexLog.i("landenexAgreementActivity.saveConfirm succeed,"+agreement);
        } else {
            landenexLog.e("landenexAgreementActivity.saveConfirm falied,"+agreement);
        }
    }
    static public boolean getConfirm(Activity activity){
        SharedPreferences pref = activity.getSharedPreferences("landenexAgreement", Context.MODE_PRIVATE);
        return pref.getBoolean("agreementConfirmed",false);
    }
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set; this activity never
        // sets one of its own.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setGravity(Gravity.FILL);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        landenexWindow.hideSystemUI(this.getWindow());
        boolean agreementConfirmed = getConfirm(this);
        landenexLog.i("landenexAgreementActivity.onCreate,"+agreementConfirmed);
        Context app = getApplicationContext();
        // These three values feed the init script. If any is empty, initAgreementContent returns
        // false and onCreate returns with neither a dialog nor the next activity started.
        String appJsonUrl = landenexTools.getApplicationMetaValue(app, "com.landenex.android.AppJsonUrl");
        String channel = landenexTools.getApplicationMetaValue(app, "com.landenex.android.Channel");
        String appVersion = landenexTools.getApplicationMetaValue(app, "com.landenex.android.AppVersion");
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Only two language codes reach the page: a locale such as "zh" gives "cn", and any other,
        // for example "fr", gives "en".
        if(language.startsWith("zh")){
            language="cn";
        }
        else{
            language="en";
        }
        boolean initOK =  landenexAgreementDialog.initAgreementContent(this,appJsonUrl,channel,appVersion,language);
        if(!initOK){
            landenexLog.e("landenexAgreementActivity.onCreate, initAgreementContent failed");
            return;
        }
        // An earlier acceptance skips the dialog completely.
        if(agreementConfirmed){
            runOnUiThread(
                    () -> {
                        EnterSplashActivity(null);
                    }
            );
        }
        else {
            try {
                // The dialog is skipped when this meta-data is missing or empty. An exception here
                // is only logged, and the code then goes on to show the dialog.
                String value = landenexTools.getApplicationMetaValue(getApplicationContext(), "com.landenex.android.showAgreementInSplash");
                landenexLog.i("landenexAgreementActivity.onCreate, showAgreementInSplash:" + value);
                if (value == null || value.isEmpty() || value.substring(1).equalsIgnoreCase("false")) {
                    runOnUiThread(
                            () -> {
                                EnterSplashActivity(null);
                            }
                    );
                    return;
                }
            } catch (Exception e) {
                landenexLog.e("landenexAgreementActivity.onCreate, " + e.getLocalizedMessage());
                landenexLog.exception(e);
            }

            Activity activity = this;
            landenexAgreementDialog.showDialog(activity, new landenexAgreementDialogCallback() {
                @Override
                public void onInit(landenexAgreementDialog agreementDialog,boolean agreementConfirmed) {
                    // The page's answer becomes the stored flag. If the page says the agreement is
                    // already confirmed, the splash starts after 100 ms; otherwise the page is
                    // asked to show the confirm view.
                    saveConfirm(activity,agreementConfirmed);
                    if (agreementConfirmed) {
                        new Handler().postDelayed(() -> {
                            EnterSplashActivity(agreementDialog);
                        }, 100);
                    } else {
                        JsonObject jsonParms = new JsonObject();
                        jsonParms.addProperty("handlerName", "confirmAgreement");
                        agreementDialog.executeJavaScript("handleUEMessage(`" + jsonParms.toString() + "`)");
                    }
                }

                @Override
                public void onInitFailed(landenexAgreementDialog agreementDialog,String msg) {
                    // The failure message is shown after 100 ms. The activity closes 1000 ms
                    // later, which leaves the toast time to appear.
                    new Handler().postDelayed(() -> {
                        landenexTools.showToast(activity, msg);
                        new Handler().postDelayed(() -> {
                            Finish(agreementDialog);
                        }, 1000);
                    }, 100);

                }

                @Override
                public void onClose(final landenexAgreementDialog dlg) {
                    // Closing the dialog counts as leaving the app: no choice is saved, and the
                    // task goes to the background.
                    Finish(dlg);
                }

                @Override
                public void onAgree(final landenexAgreementDialog dlg) {
                    saveConfirm(activity, true);
                    new Handler().postDelayed(() -> {
                        EnterSplashActivity(dlg);
                    }, 100);
                }

                @Override
                public void onDisagree(final landenexAgreementDialog dlg) {
                    // Storing false means the dialog appears again on the next launch.
                    saveConfirm(activity, false);
                    new Handler().postDelayed(() -> {
                        Finish(dlg);
                    }, 100);
                }
            });

        }
    }
    /**
     * Starts the activity whose class name comes from meta-data, dismisses the dialog if there is
     * one, then finishes this activity; overridePendingTransition(0, 0) suppresses the switch
     * animation. If that class cannot be started, startActivity throws before finish, so the error
     * is logged and this activity stays open.
     */
    private void EnterSplashActivity(landenexAgreementDialog agreementDialog) {
        landenexLog.i("landenexAgreementActivity.EnterSplashActivity");
        try {
            String startActivity = landenexTools.getApplicationMetaValue(getApplicationContext(), "com.landenex.android.nextActivity");
            landenexLog.i("landenexAgreementActivity.EnterSplashActivity, startActivity:" + startActivity);
            Intent i = new Intent();
            i.setClassName(this, startActivity);
            this.startActivity(i);
            if (agreementDialog != null)agreementDialog.dismiss();
            this.finish();
            this.overridePendingTransition(0, 0);
        } catch (Exception e) {
            landenexLog.e("landenexAgreementActivity.EnterSplashActivity, " + e.getLocalizedMessage());
            landenexLog.exception(e);
        }
    }
    /**
     * moveTaskToBack(true) sends the whole task to the background before this activity finishes,
     * so the user lands on the home screen rather than on an earlier activity.
     */
    private void Finish(landenexAgreementDialog agreementDialog) {
        landenexLog.i("landenexAgreementActivity.Finish");
        if (agreementDialog != null) agreementDialog.dismiss();
        moveTaskToBack(true);//back to desktop
        finish();
    }
}
