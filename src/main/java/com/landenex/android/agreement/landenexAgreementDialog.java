/*
 * Shows a full-screen, non-cancelable Dialog that holds a WebView and exchanges messages with the
 * page loaded from assets/agreement.html. Messages to the page go through executeJavaScript, which
 * runs handleUEMessage(...) on the owner's UI thread. The page answers by calling
 * window.android.onWebBrowserCB(handlerName, data), which passes each event on to the
 * landenexAgreementDialogCallback. The static mInitScript, built by initAgreementContent, is shared
 * by every dialog and sent when the page reports "appMounted", so it must exist before a dialog is
 * shown. The "init" reply is parsed, saved through landenexAgreementActivity.saveConfirm, and
 * forwarded as onInit or onInitFailed.
 */
package com.landenex.android.agreement;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;
import com.landenex.android.share.utils.landenexTools;
import com.landenex.android.share.utils.landenexWindow;

public class landenexAgreementDialog extends Dialog {
    public Activity mActivity;
    private WebView mWebView;
    protected landenexAgreementDialogCallback mCallback;

    /**
     * When set to a non-empty value, the page also receives a setupLanguage message after the init
     * script.
     */
    public static String mLanguage;
    /**
     * Static, so the latest initAgreementContent call wins for every dialog created afterwards.
     */
    public static String mInitScript;
    /**
     * Rejects an empty appJsonUrl, channel or appVersion with a toast and false. Otherwise it
     * builds the init script with the app's label from PackageManager, for example
     * handleUEMessage('{"handlerName":"init","appJsonUrl":"u","channel":"c","appVersion":"1","language":"en","platform":"android","appName":"Demo"}').
     */
    static public boolean initAgreementContent(Context context,String appJsonUrl,String channel,String appVersion,String language){
        Context app = context.getApplicationContext();
        if(appJsonUrl.isEmpty() || channel.isEmpty() || appVersion.isEmpty()){
            landenexToast.show(context,"初始化参数错误");
            return false;
        }
        try {
            PackageManager pm = app.getPackageManager();
            String appName = pm.getApplicationLabel(app.getApplicationInfo()).toString();
            JsonObject jsonParms = new JsonObject();
            jsonParms.addProperty("handlerName", "init");
            jsonParms.addProperty("appJsonUrl", appJsonUrl);
            jsonParms.addProperty("channel", channel);
            jsonParms.addProperty("appVersion", appVersion);
            jsonParms.addProperty("language", language);
            jsonParms.addProperty("platform", "android");
            jsonParms.addProperty("appName", appName);
            // The JSON is wrapped in single quotes, so the page receives it as one JavaScript
            // string argument; backslashes and single quotes are escaped to keep it intact.
            mInitScript="handleUEMessage('"+jsonParms.toString().replace("\\", "\\\\").replace("'", "\\'")+"')";
            landenexLog.i("landenexAgreementDialog.initAgreementContent,initScript:"+ mInitScript);
        } catch (Exception e) {
            landenexLog.e("landenexAgreementActivity.initAgreementContent, failed, "+e.getMessage());
            landenexLog.e(e.getStackTrace());
            return false;
        }
        return true;
    }
    /**
     * Expects a JSON object with the keys appJsonUrl, channel, appVersion and language. A missing
     * key, a non-string value or bad JSON throws inside the try, so the method returns false.
     */
    static public boolean initAgreementContent(Context context,String paras){
        landenexLog.i("landenexAgreementActivity.initAgreementContent with paras, "+paras);
        try {
            JsonObject jsonParams = landenexGsonUtil.fromJson(paras, JsonObject.class);
            return initAgreementContent(context,jsonParams.get("appJsonUrl").getAsString(),
                    jsonParams.get("channel").getAsString(),
                    jsonParams.get("appVersion").getAsString(),
                    jsonParams.get("language").getAsString());
        }catch(Exception e){
            landenexLog.e("landenexAgreementActivity.initAgreementContent with paras, failed, "+e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
        return false;
    }
    /**
     * The owner activity must be set before show(), because show triggers onCreate, and loadHtml,
     * executeJavaScript and the "init" handler all use getOwnerActivity.
     */
    static public landenexAgreementDialog showDialog(Activity activity, landenexAgreementDialogCallback callback){
        landenexLog.i("landenexAgreementDialog.showDialog");
        landenexAgreementDialog agreementDialog = new landenexAgreementDialog(activity, callback);
        agreementDialog.setOwnerActivity(activity);
        agreementDialog.show();
        return agreementDialog;
    }
    public landenexAgreementDialog(Activity activity,landenexAgreementDialogCallback callback) {
        // The style is looked up by name at runtime. If it is missing, the lookup gives 0, and
        // Dialog then uses the context's default dialog theme.
        super(activity, activity.getResources().getIdentifier("landenex_dialog_style", "style", activity.getPackageName()));
        mActivity = activity;
        mCallback = callback;
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialogWindow.setGravity(Gravity.FILL);
        // requestFeature works only before content is set; the constructor runs before onCreate
        // calls setContentView.
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        landenexWindow.hideSystemUI(dialogWindow);
        // Touching outside never closes the dialog, and the framework's back handling does not
        // cancel it; only the onBackPressed override dismisses it.
        setCancelable(false);
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        landenexLog.d("landenexAgreementDialog construct.");
    }
    /**
     * Every navigation the page tries is opened as an ACTION_VIEW intent in another app, and true
     * is returned so the WebView stays on the agreement page. A link that no app opens is logged.
     */
    WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                landenexLog.d("onPageStarted," + url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                String url = request.getUrl().toString();
                landenexLog.d("shouldOverrideUrlLoading,"+url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    mActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    landenexLog.e("shouldOverrideUrlLoading, no app opens " + url);
                }
                return true; //链接交给外部应用打开，WebView 不跳转
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                landenexLog.e("onReceivedSslError,"+error.toString());
            }
        };
    }
    /**
     * Copies the page's console output into landenexLog at the matching level. Returning true marks
     * each message as handled.
     */
    WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // The base WebChromeClient returns false, so this only short-circuits if a
                // superclass handled the message.
                if (super.onConsoleMessage(consoleMessage)) {
                    return true;
                }
                StringBuilder outputLog = new StringBuilder("[Web Console]");
                outputLog.append(consoleMessage.message());
                outputLog.append(" line:").append(consoleMessage.lineNumber());
                outputLog.append(" source:").append(consoleMessage.sourceId());
                ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
                switch (level) {
                    case LOG:
                        landenexLog.i(outputLog.toString());
                        break;
                    case DEBUG:
                        landenexLog.d(outputLog.toString());
                        break;
                    case ERROR:
                        landenexLog.e(outputLog.toString());
                        break;
                    case WARNING:
                        landenexLog.w(outputLog.toString());
                        break;
                    case TIP:
                        landenexLog.v(outputLog.toString());
                        break;
                    default:
                        break;
                }
                return true;
            }
        };
    }
    /**
     * Builds the WebView in code. JavaScript must be on for the handleUEMessage calls, and DOM
     * storage serves the page's local storage. Any failure is shown as a toast and the dialog is
     * dismissed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mWebView = new WebView(getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mWebView.setLayoutParams(params);
            mWebView.setWebViewClient(createWebViewClient());
            mWebView.setWebChromeClient(createWebChromeClient());
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            //启用JS
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);//支持html5; localstorage; sessionstorage;
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            mWebView.getSettings().setAllowContentAccess(true); // 是否可访问Content Provider的资源
            mWebView.getSettings().setAllowFileAccess(true);    // 是否可访问本地文件
            // Exposes this dialog to the page as window.android; only methods marked
            // @JavascriptInterface, here onWebBrowserCB, can be called from the page.
            mWebView.addJavascriptInterface(this, "android");
            setContentView(mWebView);
            loadHtml();
            landenexLog.d("landenexAgreementDialog on created.");
        }catch (Exception e) {
            landenexLog.e("landenexAgreementDialog.onCreate exception:"+e.getMessage());
            landenexLog.e(e.getStackTrace());
            landenexToast.show(getOwnerActivity(),e.getMessage());
            dismiss();
        }
    }
    @Override
    public void show() {
        super.show();
        landenexLog.d( "landenexAgreementDialog show");
    }
    @Override
    public void hide() {
        super.hide();
        landenexLog.d("landenexAgreementDialog hide");
    }
    @Override
    public void dismiss() {
        super.dismiss();
        landenexLog.d("landenexAgreementDialog dismiss");
    }
    @Override
    protected void onStart() {
        super.onStart();
        landenexLog.d("landenexAgreementDialog onStart");
    }
    @Override
    protected void onStop() {
        // Destroys and drops the WebView when the dialog stops. After that, the null checks make
        // executeJavaScript and loadHtml do nothing.
        super.onStop();
        if(mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        landenexLog.d("landenexAgreementDialog onStop");
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        landenexLog.d("landenexAgreementDialog onRestoreInstanceState");
    }
    /**
     * Because the dialog is not cancelable, super does not cancel it; dismiss closes it without
     * telling the callback, so the owner never gets onClose.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }
    /**
     * Called by the page on the WebView's JavaScript thread and dispatched on handlerName; unknown
     * names are ignored.
     */
    @JavascriptInterface
    public void onWebBrowserCB(String handlerName, String data){
        landenexLog.i("landenexAgreementDialog onWebBrowserCB, " + handlerName+","+data);
        switch(handlerName){
            case "appMounted":
            {
                try {
                    // The page is ready, so the init script goes first, then the optional language
                    // override.
                    executeJavaScript(mInitScript);
                    if (mLanguage!=null && mLanguage.length() > 0) {
                        JsonObject jsonParms = new JsonObject();
                        jsonParms.addProperty("handlerName", "setupLanguage");
                        jsonParms.addProperty("language", mLanguage);
                        executeJavaScript("handleUEMessage(`" + jsonParms.toString() + "`)");
                    }
                } catch (Exception e) {
                    landenexLog.e("landenexAgreementDialog.onWebBrowserCB, appMounted failed, " + e.getMessage());
                    landenexLog.e(e.getStackTrace());
                }
            }
                break;
            // Moves to the UI thread before parsing.
            // {"code":1000,"data":{"agreementConfirmed":true}} saves true and calls onInit(true).
            // Any other code, for example {"code":-1,"msg":"x"}, calls onInitFailed("x"). A
            // missing field throws, and the exception message goes to onInitFailed instead.
            case "init":{
                getOwnerActivity().runOnUiThread(
                () -> {
                        try {
                            JsonObject jsonParams = landenexGsonUtil.fromJson(data, JsonObject.class);
                            int code = jsonParams.get("code").getAsInt();
                            if(code == 1000){
                                JsonObject jsonData = jsonParams.getAsJsonObject("data");
                                boolean agreementConfirmed = jsonData .get("agreementConfirmed").getAsBoolean();
                                landenexAgreementActivity.saveConfirm(getOwnerActivity(),agreementConfirmed);
                                if(mCallback != null )mCallback.onInit(this,agreementConfirmed);
                            }else{
                                String msg = jsonParams.get("msg").getAsString();
                                if(mCallback != null )mCallback.onInitFailed(this,msg);
                            }
                        } catch (Exception e) {
                            landenexLog.e("landenexAgreementActivity, init callback:," + e.getMessage());
                            if(mCallback != null )mCallback.onInitFailed(this,e.getLocalizedMessage());
                        }
                    }
                );
            }
                break;
            // Close, agree and disagree call the callback directly on the calling thread; they are
            // not posted to the UI thread the way "init" is.
            case "close":
            {
                if(mCallback != null )mCallback.onClose(this);
            }
                break;
            case "agreeAgreement":
            {
                 if(mCallback != null )mCallback.onAgree(this);
            }
            break;
            case "disagreeAgreement":
            {
                if(mCallback != null )mCallback.onDisagree(this);
            }
            break;
        }
    }
    /**
     * evaluateJavascript must run on the UI thread, so the call is posted through the owner
     * activity. It does nothing once onStop has cleared the WebView.
     */
    public void executeJavaScript(String InContent){
        landenexLog.i("executeJavaScript:"+InContent);
        Activity activity = getOwnerActivity();
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if(mWebView != null) {
                    mWebView.evaluateJavascript(InContent, null); //api>=19
                }
            }
        });
    }
    private void loadHtml() {
        if(mWebView != null) {
            String html = landenexTools.readAssetsTextFile(getOwnerActivity(), "agreement.html");
            mWebView.loadDataWithBaseURL("http://localhost", html, "text/html", "UTF-8", null);
        }
    }
}
