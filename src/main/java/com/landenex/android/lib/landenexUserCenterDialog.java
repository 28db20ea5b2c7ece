/*
 * Shows a full-screen dialog that cannot be cancelled by touching outside it and hosts a WebView,
 * which loads a bundled HTML page from assets and talks with it in both directions. The page calls
 * Java through this object, registered as "android", and onWebBrowserCB sorts each message into
 * Callback calls. Java runs script in the page through executeJavaScript. Callbacks queued before
 * the page reports "init" run once with its value and are then cleared, and mInitialized records
 * whether that has happened. The flag is reset when the dialog is dismissed or stopped. An owner
 * activity must be set before the dialog is first shown, as create does, because loading the page
 * and every UI-thread hop go through getOwnerActivity.
 */
package com.landenex.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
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
import com.landenex.android.share.callback.JsMessageCallback;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;
import com.landenex.android.share.utils.landenexTools;
import com.landenex.android.share.utils.landenexWindow;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class landenexUserCenterDialog extends Dialog{
    /**
     * Only getLanguage and getDeviceId must be implemented; the other methods default to doing
     * nothing, and onJsMessage from the parent interface receives every bridge message that
     * onWebBrowserCB does not match.
     */
    public interface Callback extends JsMessageCallback
    {
        String getLanguage();
        String getDeviceId();
        //=======================================================================//
        default void onCreate(landenexUserCenterDialog InDialog){}
        default void onClear(){}

        default void onOpenUrl(String InUrl){}
        default void trackAdEvent(String InName, String InData){}
        default void otherLogin(String InData){}
        default void otherLogout(String InData){}
        default void otherPay(String InType, String InData){}
    }
    //=======================================================================//
    public interface InitializeCallback{ void run(String InData); }
    /**
     * Becomes true on the UI thread when the page sends "init". It is false again after dismiss or
     * onStop, and while it is true addInitializeCallback ignores new callbacks.
     */
    public boolean mInitialized = false;
    //=======================================================================//
    private WebView mWebView;
    public Activity mActivity;
    protected Callback mCallback;
    /**
     * Evaluated in the page when it sends "appMounted", before the language is pushed.
     */
    public String mInitScript;
    //=======================================================================//
    public static landenexUserCenterDialog create(Activity InActivity, String InScript, Callback InCallback) {
        landenexUserCenterDialog dlg = new landenexUserCenterDialog(InActivity, InScript, InCallback);
        // Must come before show, because show runs onCreate, and loadHtml inside it reads the
        // asset through getOwnerActivity.
        dlg.setOwnerActivity(InActivity);
        dlg.show();
        landenexLog.d("landenexUserCenterDialog created");
        return dlg;
    }
    //=======================================================================//
    public landenexUserCenterDialog(Activity InActivity, String InScript, Callback InCallback)
    {
        // The theme is resolved by name at runtime; if no style has that name, getIdentifier
        // returns 0 and the dialog falls back to the default dialog theme.
        super(InActivity, InActivity.getResources().getIdentifier("landenex_dialog_style", "style", InActivity.getPackageName()));

        mActivity = InActivity;
        mInitScript = InScript;
        mCallback = InCallback;
        mInitialized = false;

        Window window = getWindow();
        // A window feature can only be requested before content is set, which happens later in
        // onCreate.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
        landenexWindow.hideSystemUI(getWindow());

        // Touches outside cannot close the dialog, but the back key still does, through the
        // onBackPressed override.
        setCancelable(false);

        // The keyboard starts hidden, and when it opens the window pans rather than resizing the
        // page.
        window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );

        window.setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

        landenexLog.d("landenexUserCenterDialog construct.");
    }
    //=======================================================================//
    WebViewClient createWebViewClient(){
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                landenexLog.d("onPageStarted," + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                landenexLog.d("shouldOverrideUrlLoading," + url);

                // every navigation is handed to the callback instead of the web view
                if (mCallback != null) {
                    mCallback.onOpenUrl(url);
                }

                // Returning true stops the WebView from ever loading the URL itself; with no
                // callback, the navigation is simply dropped.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The base implementation cancels the request, so a page with a certificate error
                // is not shown, only logged.
                super.onReceivedSslError(view, handler, error);
                landenexLog.e("onReceivedSslError,"+error.toString());
            }
        };
    }
    //=======================================================================//
    WebChromeClient createWebChromeClient(){
        return new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // If the base client already handled the message, it is not logged a second time.
                if( super.onConsoleMessage(consoleMessage) ){
                    return true;
                }

                StringBuilder builder = new StringBuilder();
                builder.append("[Web Console]");
                builder.append(consoleMessage.message());
                builder.append(" line:").append(consoleMessage.lineNumber());
                builder.append(" source:").append(consoleMessage.sourceId());
                ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();

                // Each console level maps to the matching log level; returning true at the end
                // marks the message as handled.
                switch (level) {
                    case TIP:
                        landenexLog.v(builder.toString());
                        break;
                    case LOG:
                        landenexLog.i(builder.toString());
                        break;
                    case WARNING:
                        landenexLog.w(builder.toString());
                        break;
                    case ERROR:
                        landenexLog.e(builder.toString());
                        break;
                    case DEBUG:
                        landenexLog.d(builder.toString());
                        break;
                }

                return true;
            }
        };
    }
    //=======================================================================//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The WebView is built here rather than in the constructor, so it exists only once the
            // dialog is first shown. Any failure in this block shows the message as a toast and
            // dismisses the dialog, which also triggers onClear.
            mWebView = new WebView(getContext());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mWebView.setLayoutParams(lp);
            mWebView.setWebViewClient(createWebViewClient());
            mWebView.setWebChromeClient(createWebChromeClient());
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            mWebView.getSettings().setAllowContentAccess(true);
            mWebView.getSettings().setAllowFileAccess(true);
            // Exposes this dialog to page script as window.android. Only onWebBrowserCB is
            // annotated, so it is the only method the page can call, and WebView invokes it on a
            // background thread rather than the UI thread.
            mWebView.addJavascriptInterface(this, "android");
            setContentView(mWebView);
            loadHtml();

            if( mCallback != null ) {
                mCallback.onCreate(this);
            }

            landenexLog.d("landenexUserCenterDialog on created.");
        } catch (Exception ex) {
            landenexLog.e("landenexUserCenterDialog.onCreate exception:" + ex.getMessage());
            landenexLog.e(ex.getStackTrace());
            landenexToast.show(getOwnerActivity(), ex.getMessage());
            dismiss();
        }
    }
    //=======================================================================//
    public void addInitializeCallback(InitializeCallback InCallback){
        // Example: a callback added before "init" runs once with the init value; one added after
        // "init" is dropped and never runs.
        if( !mInitialized ) {
            mInitializeCallbacks.add(InCallback);
        }
    }
    //=======================================================================//
    private final ArrayList<InitializeCallback> mInitializeCallbacks = new ArrayList<>();
    //=======================================================================//

    @Override
    public void show() {
        super.show();
        landenexLog.d("landenexUserCenterDialog show");
    }

    @Override
    public void hide() {
        super.hide();
        landenexLog.d("landenexUserCenterDialog hide");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // onStop also calls onClear, so a single dismissal can report onClear more than once, and
        // implementations should tolerate repeats.
        mInitialized = false;

        if( mCallback != null ){
            mCallback.onClear();
        }

        landenexLog.d("landenexUserCenterDialog dismiss");
    }

    @Override
    protected void onStart() {
        super.onStart();
        landenexLog.d("landenexUserCenterDialog onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once destroyed, the null check in executeJavaScript turns later script calls into
        // no-ops. Dialog.onCreate runs only once per instance, so showing this same dialog again
        // does not rebuild the page.
        if( mWebView != null ) {
            mWebView.stopLoading();
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        mInitialized = false;

        if( mCallback != null ){
            mCallback.onClear();
        }

        landenexLog.d("landenexUserCenterDialog onStop");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        landenexLog.d("landenexUserCenterDialog onRestoreInstanceState");
    }

    @Override
    public void onBackPressed() {
        // Because the dialog is not cancelable, the base call does nothing here; the explicit
        // dismiss is what closes the dialog.
        super.onBackPressed();
        dismiss();
    }

    @JavascriptInterface
    public void onWebBrowserCB(String InMessage, String InValue) {
        landenexLog.i("landenexUserCenterDialog onWebBrowserCB, " + InMessage + "," + InValue);

        switch(InMessage){
            case "init":{
                // Example: with two queued callbacks and value "v", each runs once with "v" and
                // the list is emptied, so a repeated "init" finds nothing queued.
                this.getOwnerActivity().runOnUiThread(() -> {
                    landenexLog.i("landenexUserCenterDialog web init, callback size:"+mInitializeCallbacks.size());
                    mInitialized = true;
                    if( mInitializeCallbacks.size() > 0 ) {
                        for (int i = 0; i < mInitializeCallbacks.size(); i++) {
                            mInitializeCallbacks.get(i).run(InValue);
                        }
                        mInitializeCallbacks.clear();
                    }
                });
                break;
            }
            case "close":{
                this.getOwnerActivity().runOnUiThread(this::dismiss);
                break;
            }
            case "appMounted": {
                // The init script is queued before the language message, so it runs first. With
                // language "en" the second script is
                // handleUEMessage(`{"handlerName":"setupLanguage","language":"en"}`); a null or
                // empty language skips that step.
                this.executeJavaScript(this.mInitScript);

                String sLanguage = null;
                if( this.mCallback != null ) {
                    sLanguage = this.mCallback.getLanguage();
                }

                if( sLanguage != null && sLanguage.length() > 0 ){
                    try {
                        JsonObject obj = new JsonObject();
                        obj.addProperty("handlerName", "setupLanguage");
                        obj.addProperty("language", sLanguage);
                        String script = "handleUEMessage(`" + obj.toString() + "`)";
                        executeJavaScript(script);
                    }
                    catch (Exception ex){
                        landenexLog.e( "landenexUserCenterDialog.onWebBrowserCB, failed, " + ex.getMessage() );
                        landenexLog.e( ex.getStackTrace() );
                    }
                }
                break;
            }
            case "trackAdEvent":{
                try {
                    if( this.mCallback != null ) {
                        // The event name from the page passes through unchanged, and the device id
                        // is wrapped as a JSON object under "devId" to form the second argument.
                        String deviceID = this.mCallback.getDeviceId();

                        JsonObject props = new JsonObject();
                        props.addProperty("devId", deviceID);

                        this.mCallback.trackAdEvent(InValue, props.toString());
                    }
                }
                catch (Exception ex){
                    landenexLog.e("onWebBrowserCB, trackAdEvent failed");
                    landenexLog.e(ex);
                }
                break;
            }
            case "otherLogin":{
                if( mCallback != null ){
                    mCallback.otherLogin(InValue);
                }
                break;
            }
            case "otherLogout":{
                if( mCallback != null ){
                    mCallback.otherLogout(InValue);
                }
                break;
            }
            case "otherp":{
                try{
                    // The value must be a JSON object with string fields "type" and "data"; if
                    // either field is missing, the exception is logged and otherPay is not called.
                    JsonObject obj = landenexGsonUtil.fromJson(InValue, JsonObject.class);
                    String type = obj.get("type").getAsString();
                    String data = obj.get("data").getAsString();
                    if( mCallback != null ){
                        mCallback.otherPay( type, data );
                    }
                }
                catch (Exception ex){
                    landenexLog.e( "onWebBrowserCB, otherp failed" );
                    landenexLog.exception( ex );
                }
                // Runs whether or not parsing succeeded, so a pay request always closes the
                // dialog.
                this.getOwnerActivity().runOnUiThread(this::dismiss);
                break;
            }
            default:{
                if( mCallback != null ){
                    // Any message without its own case is forwarded with its name and value
                    // unchanged.
                    mCallback.onJsMessage(InMessage, InValue);
                }
                break;
            }
        }
    }
    //=======================================================================//
    public void executeJavaScript(String InContent)
    {
        landenexLog.i("executeJavaScript:"+InContent);
        // Callable from any thread because evaluation is posted to the UI thread; once the WebView
        // has been destroyed, nothing runs, and the script result is discarded.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.evaluateJavascript(InContent, null);
                }
            }
        };
        this.getOwnerActivity().runOnUiThread(run);
    }
    //=======================================================================//
    private void loadHtml()
    {
        if (mWebView != null) {
            String html = landenexTools.readAssetsTextFile(getOwnerActivity(), "usercenter.html");
            mWebView.loadDataWithBaseURL("http://localhost", html, "text/html", "UTF-8", null);
        }
    }
    //=======================================================================//
}
