/*
 * Tests the user-centre dialog and landenexWebActivity through the plugin's static calls, with the
 * test acting as the web page. A plugin call opens the dialog. pageReady then sends appMounted and
 * init so the dialog counts the page as loaded, and the test reads the handleUEMessage script the
 * dialog ran. The page's reply, given through onWebBrowserCB, is passed on to the game and read
 * back with lastMessage. Facebook's static current AccessToken decides whether a Facebook login
 * answers at once or opens FacebookActivity.
 */
package com.landenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.google.gson.JsonObject;
import com.landenex.android.lib.landenexUserCenterDialog;
import com.landenex.android.lib.landenexWebActivity;
import com.landenex.android.share.R;
import com.landenex.android.unityplugin.landenexUnityPlugin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class UserCenterTest extends GameTestBase {

    /** The user centre that the last call opened, after its page reported "init". */
    private landenexUserCenterDialog pageReady() {
        // Idling first lets the posted work that opens the dialog run, so latestDialog returns the
        // dialog from the last call.
        idle();
        landenexUserCenterDialog userCenter = (landenexUserCenterDialog) latestDialog();
        userCenter.onWebBrowserCB("appMounted", "");
        // Scripts sent before the page reports init are held back. This call releases them, and
        // the idle below runs whatever init posted.
        userCenter.onWebBrowserCB("init", "{}");
        idle();
        return userCenter;
    }

    private landenexUserCenterDialog login() {
        landenexUnityPlugin.login();
        landenexUserCenterDialog userCenter = pageReady();
        // The comparison is exact text, including the space after the colon in this
        // backtick-quoted message.
        assertEquals("handleUEMessage(`{\"handlerName\": \"login\"}`)", lastScript(userCenter));
        return userCenter;
    }

    @Test
    public void facebookLoginWithATokenReachesTheGameAndStartsThePurchaseScan() throws Exception {
        startAndInit();
        // With a current token already present, a Facebook login answers the page at once with
        // that token instead of opening FacebookActivity.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", "100000000000001", "user-1",
                null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null));
        landenexUserCenterDialog userCenter = login();

        userCenter.onWebBrowserCB("otherLogin", "facebook");
        // pageReceives parses the JSON carried inside the script, so its fields can be checked one
        // by one.
        JsonObject result = pageReceives(lastScript(userCenter));
        assertEquals("otherLoginResult", result.get("handlerName").getAsString());
        assertEquals("succeed", result.get("message").getAsString());
        assertEquals("fb-token-1", result.getAsJsonObject("data").get("accessToken").getAsString());

        // The page's final login reply reaches the game as a login message and closes the dialog.
        // It also starts the purchase scan, seen as the "GooglePay, startQuery" log line.
        userCenter.onWebBrowserCB("login", "{\"code\":1000,\"msg\":\"succeed\",\"data\":{\"loginType\":\"facebook\",\"accessToken\":\"fb-token-1\"}}");
        idle();
        assertEquals("fb-token-1", content(lastMessage("login")).getAsJsonObject("data").get("accessToken").getAsString());
        assertFalse(userCenter.isShowing());
        assertTrue(ShadowLog.getLogsForTag("LANDENEX").stream().anyMatch(l -> l.msg.equals("GooglePay, startQuery")));
    }

    @Test
    public void facebookLoginWithoutATokenOpensFacebookAndACancelComesBack() throws Exception {
        startAndInit();
        // With no current token, the login has to go through FacebookActivity.
        AccessToken.setCurrentAccessToken(null);
        landenexUserCenterDialog userCenter = login();

        userCenter.onWebBrowserCB("otherLogin", "facebook");
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // A cancelled result with no data comes back to the page as facebook_login_cancel, without
        // a data field.
        shadowOf(game).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        JsonObject result = pageReceives(lastScript(userCenter));
        assertEquals("facebook_login_cancel", result.get("message").getAsString());
        assertFalse(result.has("data"));

        userCenter.onWebBrowserCB("login", "{\"code\":-1,\"msg\":\"facebook_login_cancel\"}");
        idle();
        assertEquals(-1, content(lastMessage("login")).get("code").getAsInt());
    }

    @Test
    public void googleLoginGetsAnAuthCode() throws Exception {
        startAndInit();
        landenexUserCenterDialog userCenter = login();
        userCenter.onWebBrowserCB("otherLogin", "google");
        idle();
        JsonObject result = pageReceives(lastScript(userCenter));
        // A Google login answers with loginType google and a non-empty authCode.
        assertEquals("google", result.get("loginType").getAsString());
        assertFalse(result.getAsJsonObject("data").get("authCode").getAsString().isEmpty());

        // The type wechat sends nothing new to the page, so the last script is still the Google
        // answer.
        userCenter.onWebBrowserCB("otherLogin", "wechat");
        assertEquals(result, pageReceives(lastScript(userCenter)));
    }

    @Test
    public void logoutAndAntiGoThroughThePage() throws Exception {
        startAndInit();
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-2", "100000000000001", "user-2",
                null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null));
        landenexUnityPlugin.logout();
        landenexUserCenterDialog userCenter = pageReady();
        assertEquals("handleUEMessage(`{\"handlerName\": \"logout\"}`)", lastScript(userCenter));
        // otherLogout facebook clears Facebook's current token. The logout reply that follows
        // reaches the game without any idle.
        userCenter.onWebBrowserCB("otherLogout", "facebook");
        assertNull(AccessToken.getCurrentAccessToken());
        userCenter.onWebBrowserCB("logout", "{\"code\":1000}");
        assertEquals(1000, content(lastMessage("logout")).get("code").getAsInt());

        // anti reuses the user centre that is already open, so the script lands in the same
        // dialog.
        landenexUnityPlugin.anti();
        idle();
        assertEquals("handleUEMessage(`{\"handlerName\": \"anti\"}`)", lastScript(userCenter));
        userCenter.onWebBrowserCB("anti", "{\"code\":1000,\"data\":{\"state\":0}}");
        assertEquals(0, content(lastMessage("anti")).getAsJsonObject("data").get("state").getAsInt());
    }

    @Test
    public void userCenterShowsHidesOnPauseAndRunsQueuedScripts() throws Exception {
        startAndInit();
        landenexUnityPlugin.showUserCenter(true);
        // This script is queued because the page has not yet reported init. Here init is sent
        // without appMounted, and it alone is enough to release the queue.
        landenexUnityPlugin.executeJavaScript("queued()");
        idle();
        landenexUserCenterDialog userCenter = (landenexUserCenterDialog) latestDialog();
        assertNull(lastScript(userCenter));
        userCenter.onWebBrowserCB("init", "{}");
        assertEquals("queued()", lastScript(userCenter));
        assertTrue(userCenter.isShowing());

        // pause hides the dialog and resume shows it again, while showUserCenter(false) hides it
        // for good.
        landenexUnityPlugin.pause();
        idle();
        assertFalse(userCenter.isShowing());
        landenexUnityPlugin.resume();
        idle();
        assertTrue(userCenter.isShowing());
        landenexUnityPlugin.showUserCenter(false);
        idle();
        assertFalse(userCenter.isShowing());

        landenexUnityPlugin.showUserCenter(true);
        userCenter = pageReady();
        // Once the page is ready, executeJavaScript runs the script as soon as the looper idles,
        // with no queueing.
        landenexUnityPlugin.executeJavaScript("now()");
        idle();
        assertEquals("now()", lastScript(userCenter));
        landenexUnityPlugin.shut();
        idle();
        assertFalse(userCenter.isShowing());
        // No assertion follows, so the call only has to return after shut.
        landenexUnityPlugin.showFloatView(true);
    }

    @Test
    public void openUrlShowsThePageAndALocalhostRedirectReachesTheUserCenter() throws Exception {
        startAndInit();
        landenexUnityPlugin.openUrl("http://localhost:8765/bind");
        idle();
        ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
        // openUrl opens landenexWebActivity for a result with request code 5651, the code the
        // game's result handling is tested with below.
        assertEquals(5651, opened.requestCode);
        landenexWebActivity web = Robolectric.buildActivity(landenexWebActivity.class, opened.intent).setup().get();
        WebView webView = web.getWebView();
        // The web view refuses mixed content. It shows the page title in its title view and hides
        // the progress bar when progress reaches 100.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertEquals("http://localhost:8765/bind", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Bind account");
        assertEquals("Bind account", ((TextView) web.findViewById(com.landenex.android.lib.R.id.landenex_web_activity_text_title)).getText().toString());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, web.findViewById(com.landenex.android.lib.R.id.landenex_web_activity_progress_bar).getVisibility());

        // The close button finishes the activity with RESULT_CANCELED. A fresh instance is built
        // for each button because each click finishes its activity.
        web.findViewById(com.landenex.android.lib.R.id.landenex_web_activity_img_close).performClick();
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());

        web = Robolectric.buildActivity(landenexWebActivity.class, opened.intent).setup().get();
        web.findViewById(com.landenex.android.lib.R.id.landenex_web_activity_img_back).performClick();
        assertTrue(web.isFinishing());

        web = Robolectric.buildActivity(landenexWebActivity.class, opened.intent).setup().get();
        shadowOf(web.getWebView()).getWebViewClient().shouldOverrideUrlLoading(web.getWebView(), request("http://localhost/bound"));
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        Intent data = shadowOf(web).getResultIntent();
        assertEquals("bound", data.getStringExtra("localhost"));

        // Passing that result back to the game opens the user centre, sends the page a handler
        // named after the path, and passes the page's reply to the game under the same name.
        shadowOf(game).receiveResult(opened.intent, Activity.RESULT_OK, data);
        landenexUserCenterDialog userCenter = pageReady();
        assertEquals("handleUEMessage(`{\"handlerName\":\"bound\"}`)", lastScript(userCenter));
        userCenter.onWebBrowserCB("bound", "{}");
        assertNotNull(lastMessage("bound"));
    }

    @Test
    public void exitGameAsksFirst() throws Exception {
        startAndInit();
        landenexUnityPlugin.exitGame();
        idle();
        Dialog box = latestDialog();
        // exitGame asks first. Cancel only dismisses the box, and only confirm finishes the game.
        assertEquals(string("landenex_exit_game_message"), ((TextView) box.findViewById(R.id.tv_message)).getText().toString());
        box.findViewById(R.id.btn_cancel).performClick();
        assertFalse(box.isShowing());
        assertFalse(game.isFinishing());

        landenexUnityPlugin.exitGame();
        idle();
        latestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void setLanguageFollowsTheUserCenterInitScript() throws Exception {
        startAndInit();
        // The device name becomes one with an apostrophe and JSON-escaped double quotes. The init
        // script wraps its JSON in single quotes, and the parse below must still recover the name
        // with both kinds of quote intact.
        landenexUnityPlugin.init(initJson().replace("robolectric", "Bob's \\\"Pixel\\\""));
        landenexUnityPlugin.setLanguage("th");
        landenexUnityPlugin.showUserCenter(true);
        pageReady();
        List<String> scripts = scripts();
        assertTrue(scripts.get(scripts.size() - 2).startsWith("handleUEMessage('{\"deviceId\":\"dev-1\""));
        assertTrue(scripts.get(scripts.size() - 2).contains("\"handlerName\":\"init\""));
        assertEquals("Bob's \"Pixel\"", pageReceives(scripts.get(scripts.size() - 2)).get("deviceName").getAsString());
        // The language set before the centre opened is sent as the last script, right after the
        // init script.
        assertEquals("handleUEMessage(`{\"handlerName\":\"setupLanguage\",\"language\":\"th\"}`)", scripts.get(scripts.size() - 1));
    }
}
