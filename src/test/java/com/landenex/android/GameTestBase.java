/*
 * Base for the Robolectric tests. startGame starts the app as Android does, through the launcher
 * activity, and startAndInit adds an init call against an SdkServer on a free port. hearTheGame
 * runs before each test and replaces System.out with a stream that echoes every byte and parses
 * each line starting with the UnitySendMessage prefix into gameMessages. tearDown restores the
 * stream and stops any server. The remaining helpers run the main looper, find dialogs and their
 * web views, read logged scripts and toasts, and look up string resources by name.
 */
package com.landenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.facebook.internal.FacebookInitProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landenex.android.agreement.landenexAgreementActivity;
import com.landenex.android.unityplugin.landenexActivity;
import com.landenex.android.unityplugin.landenexUnityPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/**
 * Plays Android and the Unity game around the SDK: starts the app from its manifest, hears what
 * UnityPlayer.UnitySendMessage hands the game, and answers for the web pages, whose scripts do not
 * run under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /** Each {"type":...,"content":...} message the game received, oldest first. */
    protected final List<JsonObject> gameMessages = new ArrayList<>();
    /**
     * Set by startGame and null until a test calls it.
     */
    protected landenexActivity game;
    /**
     * Set only by startAndInit, and initJson needs it to build srvUrl.
     */
    protected SdkServer server;
    /**
     * The stream in place when the test began, put back by tearDown.
     */
    private PrintStream originalOut;

    @Before
    public void hearTheGame() {
        originalOut = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            // Collects the current line one byte at a time until a newline arrives.
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                // Each byte reaches the real output first, so the console still shows everything
                // the game was sent.
                originalOut.write(b);
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                String text = line.toString();
                // The buffer is cleared before parsing, so a line that fails to parse does not
                // leak into the next one.
                line.setLength(0);
                String prefix = "UnitySendMessage LANDENEXLibrary.OnAndroidMessage ";
                if (text.startsWith(prefix)) {
                    // Locked because lastMessage and count read the list under the same lock while
                    // other threads may be printing.
                    synchronized (gameMessages) {
                        gameMessages.add(JsonParser.parseString(text.substring(prefix.length())).getAsJsonObject());
                    }
                }
            }
        }, true));
    }

    @After
    public void tearDown() {
        System.setOut(originalOut);
        // Only startAndInit creates a server, so tests that call only startGame have nothing to
        // stop.
        if (server != null) {
            server.stop();
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's application meta-data, as the code reads it, to change for one test. */
    protected static Bundle manifestMetaData() {
        // Returns the package's mutable info, so edits to this Bundle are seen by code that reads
        // the meta-data later.
        return shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
    }

    protected static void saveAgreement(boolean confirmed) {
        // commit writes synchronously, so an activity built right afterwards reads the new value.
        app().getSharedPreferences("landenexAgreement", Context.MODE_PRIVATE).edit().putBoolean("agreementConfirmed", confirmed).commit();
    }

    /** Android starts the manifest's launcher; with the agreement confirmed it starts the game's activity. */
    protected landenexActivity startGame() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.landenex.android.FacebookInitProvider");
        // With the flag saved true the launcher shows no agreement page and starts
        // landenexActivity directly.
        saveAgreement(true);
        landenexAgreementActivity launcher = Robolectric.buildActivity(landenexAgreementActivity.class).setup().get();
        // The game activity is built from the intent the launcher started, so it receives the same
        // component and extras.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the launcher started no activity", next);
        game = Robolectric.buildActivity(landenexActivity.class, next).setup().get();
        return game;
    }

    protected String initJson() {
        return "{\"deviceId\":\"dev-1\",\"appId\":\"app-1\",\"deviceName\":\"robolectric\",\"region\":\"th\",\"srvUrl\":\"" + server.url() + "\"}";
    }

    /** Starts the game with the SDK server stand-in and calls init as the game does. */
    protected landenexActivity startAndInit() throws Exception {
        startGame();
        // Port 0 lets the server take a free port, which url() reports for initJson.
        server = new SdkServer(0);
        landenexUnityPlugin.init(initJson());
        idle();
        // Init reports back as an "init" message whose content holds code 1000 on success.
        assertEquals(1000, content(lastMessage("init")).get("code").getAsInt());
        return game;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep allow about ten seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            // Runs the looper before each check, so work posted since the last round gets to run.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected JsonObject lastMessage(String type) {
        synchronized (gameMessages) {
            // Searches from the newest message back, so the latest of that type wins, and null is
            // returned when none matches.
            for (int i = gameMessages.size() - 1; i >= 0; i--) {
                if (gameMessages.get(i).get("type").getAsString().equals(type)) {
                    return gameMessages.get(i);
                }
            }
        }
        return null;
    }

    protected int count(String type) {
        synchronized (gameMessages) {
            return (int) gameMessages.stream().filter(m -> m.get("type").getAsString().equals(type)).count();
        }
    }

    protected static JsonObject content(JsonObject message) {
        assertNotNull("the game got no such message", message);
        // The content field is itself a JSON string inside the message, so it is parsed a second
        // time.
        return JsonParser.parseString(message.get("content").getAsString()).getAsJsonObject();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static WebView webView(Dialog dialog) {
        // The dialog's web view is the first child of its content view.
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static String lastScript(Dialog dialog) {
        return shadowOf(webView(dialog)).getLastEvaluatedJavascript();
    }

    /** What a page's handleUEMessage gets from a script, read by JavaScript's own JSON.parse. */
    protected static JsonObject pageReceives(String script) {
        // Enters a JavaScript context on this thread, paired with exit in finally. It defines
        // handleUEMessage to parse and re-serialise its argument, evaluates the script, and reads
        // back that return value.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            js.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            // Level -1 runs the script in interpreted mode, without generating classes.
            js.setOptimizationLevel(-1);
            Object text = js.evaluateString(js.initStandardObjects(),
                    "function handleUEMessage(text) { return JSON.stringify(JSON.parse(text)); }\n" + script, "page", 1, null);
            return JsonParser.parseString(org.mozilla.javascript.Context.toString(text)).getAsJsonObject();
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    protected static WebResourceRequest request(String url) {
        // A main-frame GET redirect with no gesture and no headers, carrying the given URL.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The scripts that the SDK handed to its web pages, oldest first. */
    protected static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        // The SDK logs each script it hands a page under the LANDENEX tag with the
        // executeJavaScript: prefix. Every such log line from the test is returned with the prefix
        // removed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LANDENEX")) {
            if (item.msg.startsWith("executeJavaScript:")) {
                scripts.add(item.msg.substring("executeJavaScript:".length()));
            }
        }
        return scripts;
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(String name) {
        Context context = app();
        // Looks the resource up by name; a name that is not found gives id 0, for which getString
        // throws.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
