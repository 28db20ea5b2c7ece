/*
 * Runs a full-screen activity that shows the page named by the "url" intent extra in a WebView,
 * with back and close buttons, a progress bar and the page title. It works as a redirect catcher:
 * when any navigation targets host localhost, it returns RESULT_OK with the last path piece in the
 * extra "localhost" and finishes. The close button, or back with no page history left, returns
 * RESULT_CANCELED. Each launch clears the cache and all cookies before loading, and onDestroy
 * tears the WebView down.
 */
package com.landenex.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landenex.android.share.utils.landenexLog;

@SuppressWarnings("unused")
public class landenexWebActivity extends Activity {
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private TextView mTitle;

    public WebView getWebView() {
        return mWebView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        landenexLog.i("landenexWebActivity onCreate");
        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        hideBottomUIMenu();
        setContentView(R.layout.landenex_web_activity);

        //back button
        findViewById(R.id.landenex_web_activity_img_back).setOnClickListener((View view) -> landenexWebActivity.this.onBackPressed());

        //close button
        findViewById(R.id.landenex_web_activity_img_close).setOnClickListener((View view) -> {
            setResult(RESULT_CANCELED, null);
            finish();
        });

        //web view
        mWebView = this.findViewById(R.id.landenex_web_activity_web_view);
        mProgressBar = this.findViewById(R.id.landenex_web_activity_progress_bar);
        mTitle = this.findViewById(R.id.landenex_web_activity_text_title);

        //initialization
        initWebView();

        //load url
        String sUrl = this.getIntent().getStringExtra("url");
        // With a missing or empty "url" extra nothing loads, and the user can only leave through
        // back or close.
        if(!TextUtils.isEmpty(sUrl)) {
            mWebView.loadUrl(sUrl);
        }
    }

    //=======================================================================//
    private void initWebView() {
        landenexLog.i("landenexWebActivity initWebView");
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        String userAgent = webSettings.getUserAgentString();
        // The suffix is appended to the default agent string rather than replacing it.
        userAgent += " LANDENEX/Android";
        webSettings.setUserAgentString(userAgent);
        webSettings.setUseWideViewPort(true);
        // This mode prefers cached copies even when stale, but clearCache below empties the cache
        // first, so a fresh launch fetches from the network.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setSupportZoom(true);
        mWebView.clearCache(true);

        // CookieManager is app-wide, so this removes cookies for every WebView in the app, not
        // just this one.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        // An HTTPS page cannot load HTTP subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        mWebView.setWebChromeClient( new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and reappears when the next load reports less.
                mProgressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                mProgressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }


            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                mTitle.setText(title);
            }
        } );

        mWebView.setWebViewClient( new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                landenexLog.d("landenexWebActivity, onPageStarted, " + request.getUrl().toString());
                String url = request.getUrl().toString();
                // a localhost redirect carries the result in its last path segment
                if( "localhost".equalsIgnoreCase(request.getUrl().getHost()) ){
                    url = url.substring( url.lastIndexOf("/")+1 );

                    Intent data = new Intent();
                    data.putExtra("localhost", url );
                    setResult(RESULT_OK, data);
                    finish();
                    return true;
                }
                // For any other host, the base implementation returns false, so the WebView loads
                // the URL itself.
                return super.shouldOverrideUrlLoading( view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                landenexLog.d("landenexWebActivity, onPageStarted, " + url );
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                landenexLog.d("landenexWebActivity, onLoadResource, " + url );
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                landenexLog.d("landenexWebActivity, onPageFinished, " + url );
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                landenexLog.e("landenexWebActivity, onReceivedError, " + request.getUrl().toString() + "," + error.getErrorCode() );
            }
        } );
    }
    //=======================================================================//

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( mWebView != null ) {
            mWebView.stopLoading();
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves only when there is none.
        if( mWebView.canGoBack() ){
            mWebView.goBack();
        }
        else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * With sticky immersive mode, a swipe shows the bars briefly and they hide again by
     * themselves.
     */
    protected void hideBottomUIMenu() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }
}
