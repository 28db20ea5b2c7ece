/*
 * Tests the game's start-up path. A confirmed agreement goes straight to landenexActivity, and the
 * plugin's init then answers the game. An unconfirmed agreement shows landenexAgreementDialog,
 * whose page events decide whether the launcher starts the game or just finishes. Each test plays
 * the part of the agreement page by calling onWebBrowserCB with the event name and JSON the page
 * would send. It then advances the main looper so that posted and delayed work runs before the
 * assertions.
 */
package com.landenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.landenex.android.agreement.landenexAgreementActivity;
import com.landenex.android.agreement.landenexAgreementDialog;
import com.landenex.android.unityplugin.landenexActivity;
import com.landenex.android.unityplugin.landenexUnityPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import sdkserver.SdkServer;

public class StartTest extends GameTestBase {

    @Test
    public void confirmedAgreementStartsTheGameWhichIsInitialised() throws Exception {
        // The launched activity must be landenexActivity, and UnityPlayer.currentActivity must
        // hold that same instance, not just an equal one.
        startGame();
        assertEquals(landenexActivity.class.getName(), game.getIntent().getComponent().getClassName());
        assertSame(game, UnityPlayer.currentActivity);

        server = new SdkServer(0);
        landenexUnityPlugin.init(initJson());
        idle();
        // Code 1000 is the success answer these tests look for, read from the last message the
        // game received under the name init.
        assertEquals(1000, content(lastMessage("init")).get("code").getAsInt());

        // A JSON carrying only appId gives code -1, so init refuses this partial configuration.
        landenexUnityPlugin.init("{\"appId\":\"app-1\"}");
        idle();
        assertEquals(-1, content(lastMessage("init")).get("code").getAsInt());

        // a manifest without meta-data: the game's json gives the lists
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = null;
        // Unlike the appId-only call above, this one succeeds because the JSON supplies the lists
        // that the cleared meta-data no longer does.
        landenexUnityPlugin.init("{\"deviceId\":\"dev-1\",\"enableLoginList\":\"google\",\"payWayList\":\"google\"}");
        idle();
        assertEquals(1000, content(lastMessage("init")).get("code").getAsInt());
    }

    /**
     * The agreement is stored as unconfirmed before the build, because setup() drives the activity
     * through create, start and resume, and the launcher makes its choice during that sequence.
     */
    private landenexAgreementActivity launchUnconfirmed() {
        saveAgreement(false);
        return Robolectric.buildActivity(landenexAgreementActivity.class).setup().get();
    }

    /**
     * Moves the main looper's clock forward 1200 ms so that delayed steps run.
     * splashAgreementInitFailureToastsAndLeaves shows that 150 ms is not enough for the finish.
     */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    }

    @Test
    public void splashAgreementAgreedStartsTheGame() {
        landenexAgreementActivity launcher = launchUnconfirmed();
        landenexAgreementDialog dialog = (landenexAgreementDialog) latestDialog();
        assertTrue(dialog.isShowing());

        // appMounted makes the dialog inject its init script. An init reply with
        // agreementConfirmed false then makes it ask the page for confirmAgreement.
        dialog.onWebBrowserCB("appMounted", "");
        assertTrue(scripts().contains(landenexAgreementDialog.mInitScript));
        dialog.onWebBrowserCB("init", "{\"code\":1000,\"data\":{\"agreementConfirmed\":false}}");
        assertEquals("handleUEMessage(`{\"handlerName\":\"confirmAgreement\"}`)", lastScript(dialog));

        // After agreeing and waiting, the agreement is stored as true, the next started activity
        // is the game, the launcher finishes and the dialog is dismissed.
        dialog.onWebBrowserCB("agreeAgreement", "");
        later();
        assertTrue(landenexAgreementActivity.getConfirm(launcher));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(landenexActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void splashAgreementDisagreedOrClosedLeavesTheApp() {
        landenexAgreementActivity launcher = launchUnconfirmed();
        landenexAgreementDialog dialog = (landenexAgreementDialog) latestDialog();
        dialog.onWebBrowserCB("init", "{\"code\":1000,\"data\":{\"agreementConfirmed\":false}}");
        // Disagreeing leaves the stored agreement false, and the launcher finishes without
        // starting any activity.
        dialog.onWebBrowserCB("disagreeAgreement", "");
        later();
        assertFalse(landenexAgreementActivity.getConfirm(launcher));
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        launcher = launchUnconfirmed();
        dialog = (landenexAgreementDialog) latestDialog();
        // No looper time is given here, so close finishes the launcher at once rather than after a
        // delay.
        dialog.onWebBrowserCB("close", "");
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void splashAgreementInitFailureToastsAndLeaves() {
        landenexAgreementActivity launcher = launchUnconfirmed();
        landenexAgreementDialog dialog = (landenexAgreementDialog) latestDialog();
        // A failed init with code -1 shows its msg as a toast within 150 ms. The launcher survives
        // that long and finishes only once later() has run.
        dialog.onWebBrowserCB("init", "{\"code\":-1,\"msg\":\"no agreement\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("no agreement", lastToast());
        assertFalse(launcher.isFinishing());
        later();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void splashAgreementOffStartsTheGame() throws Exception {
        // With this flag set to "sfalse", the launcher skips the dialog and starts the game, even
        // though the agreement was saved as unconfirmed.
        manifestMetaData().putString("com.landenex.android.showAgreementInSplash", "sfalse");
        landenexAgreementActivity launcher = launchUnconfirmed();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(landenexActivity.class.getName(), next.getComponent().getClassName());
    }
}
