/*
 * The start (see README): Robolectric plays Android and starts the app from its manifest, and this
 * class plays the Unity game, calling landenexUnityPlugin as a game script does. The Unity stand-in
 * prints each message that the game receives ("UnitySendMessage LANDENEXLibrary.OnAndroidMessage"),
 * and the SDK server stand-in runs on loopback. The web pages' scripts do not run under Robolectric,
 * so the example answers as a page does when the player taps.
 */
package com.landenex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.landenex.android.agreement.landenexAgreementActivity;
import com.landenex.android.agreement.landenexAgreementDialog;
import com.landenex.android.lib.landenexUserCenterDialog;
import com.landenex.android.unityplugin.landenexActivity;
import com.landenex.android.unityplugin.landenexUnityPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class GameExample {

    private static void say(String text) {
        System.out.println("\n=== " + text);
    }

    @Test
    public void play() throws Exception {
        SdkServer server = new SdkServer(0);

        say("Android starts the launcher; on a first run it shows the agreement page, and the player agrees");
        // Android creates the manifest's content providers; Robolectric leaves that to the caller
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.landenex.android.FacebookInitProvider");
        landenexAgreementActivity launcher = Robolectric.buildActivity(landenexAgreementActivity.class).setup().get();
        landenexAgreementDialog agreement = (landenexAgreementDialog) ShadowDialog.getLatestDialog();
        agreement.onWebBrowserCB("appMounted", "");
        agreement.onWebBrowserCB("init", "{\"code\":1000,\"data\":{\"agreementConfirmed\":false}}");
        agreement.onWebBrowserCB("agreeAgreement", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        say("the launcher went on to " + next.getComponent().getClassName());
        Robolectric.buildActivity(landenexActivity.class, next).setup();

        say("game: init(json)");
        landenexUnityPlugin.init("{\"deviceId\":\"dev-1\",\"appId\":\"app-1\",\"deviceName\":\"example\",\"region\":\"th\",\"srvUrl\":\"" + server.url() + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        say("game: init(json without deviceId)");
        landenexUnityPlugin.init("{\"appId\":\"app-1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        landenexUnityPlugin.init("{\"deviceId\":\"dev-1\",\"appId\":\"app-1\",\"deviceName\":\"example\",\"region\":\"th\",\"srvUrl\":\"" + server.url() + "\"}");
        shadowOf(Looper.getMainLooper()).idle();

        say("game: login(); the user centre offers the channels and the player picks google");
        landenexUnityPlugin.login();
        landenexUserCenterDialog userCenter = (landenexUserCenterDialog) ShadowDialog.getLatestDialog();
        userCenter.onWebBrowserCB("appMounted", "");
        userCenter.onWebBrowserCB("init", "{}");
        userCenter.onWebBrowserCB("otherLogin", "google");
        shadowOf(Looper.getMainLooper()).idle();
        userCenter.onWebBrowserCB("login", "{\"code\":1000,\"msg\":\"succeed\",\"data\":{\"loginType\":\"google\"}}");
        shadowOf(Looper.getMainLooper()).idle();

        say("game: purchase(info); there is no Play Store here");
        landenexUnityPlugin.purchase("{\"productId\":\"gem_1\",\"accessToken\":\"token-1\",\"payLoad\":\"{\\\"itemUid\\\":\\\"item-1\\\"}\"}");
        shadowOf(Looper.getMainLooper()).idle();

        say("game: trackAdEvent(Purchase)");
        landenexUnityPlugin.trackAdEvent("Purchase", "{\"price\":4.99,\"currency\":\"USD\"}");
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }
}
