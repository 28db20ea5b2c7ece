/*
 * Tests the agreement page that landenexUnityPlugin opens. Each test drives the page from the
 * game's side and answers for the page through onWebBrowserCB. It then checks the messages the
 * game hears in gameMessages and the scripts the dialog evaluates. initAgreement fills
 * landenexAgreementDialog.mInitScript, which a page is handed once it reports appMounted, so the
 * tests call it before confirmAgreement or showAgreement. The flag that
 * landenexAgreementActivity.getConfirm reads decides whether login opens the user centre or only
 * shows a toast.
 */
package com.landenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.google.gson.JsonObject;
import com.landenex.android.agreement.landenexAgreementActivity;
import com.landenex.android.agreement.landenexAgreementDialog;
import com.landenex.android.lib.landenexUserCenterDialog;
import com.landenex.android.unityplugin.landenexUnityPlugin;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

public class AgreementTest extends GameTestBase {
    /**
     * Carries appJsonUrl, which initAgreement requires: the second call in
     * initAgreementReportsTheStoredFlagOrABadJson leaves it out and gets code -1.
     */
    private static final String AGREEMENT_JSON =
            "{\"appJsonUrl\":\"http://localhost:8765/app.json\",\"channel\":\"sea\",\"appVersion\":\"1.0.18\",\"language\":\"en\"}";

    @Test
    public void initAgreementReportsTheStoredFlagOrABadJson() {
        // startGame saves agreementConfirmed as true, so initAgreement reports true without any
        // page being shown.
        startGame();
        landenexUnityPlugin.initAgreement(AGREEMENT_JSON);
        JsonObject answer = content(lastMessage("initAgreement"));
        assertEquals(1000, answer.get("code").getAsInt());
        assertTrue(answer.getAsJsonObject("data").get("agreementConfirmed").getAsBoolean());
        // The init script embeds the given appJsonUrl as a JSON field, exactly as passed.
        assertTrue(landenexAgreementDialog.mInitScript.contains("\"appJsonUrl\":\"http://localhost:8765/app.json\""));

        landenexUnityPlugin.initAgreement("{\"channel\":\"sea\",\"appVersion\":\"1.0.18\",\"language\":\"en\"}");
        assertEquals(-1, content(lastMessage("initAgreement")).get("code").getAsInt());

        // The replacement puts an apostrophe and JSON-escaped double quotes into channel.
        // pageReceives runs the resulting script through a JavaScript JSON.parse, proving the page
        // gets the exact text back rather than a broken string literal.
        landenexUnityPlugin.initAgreement(AGREEMENT_JSON.replace("sea", "Bob's \\\"sea\\\""));
        assertEquals("Bob's \"sea\"", pageReceives(landenexAgreementDialog.mInitScript).get("channel").getAsString());
    }

    /** Opens the agreement page through confirmAgreement and answers its init as a first run does. */
    private landenexAgreementDialog confirmAgreementPage() {
        landenexUnityPlugin.initAgreement(AGREEMENT_JSON);
        landenexUnityPlugin.confirmAgreement();
        landenexAgreementDialog dialog = (landenexAgreementDialog) latestDialog();
        dialog.onWebBrowserCB("appMounted", "");
        dialog.onWebBrowserCB("init", "{\"code\":1000,\"data\":{\"agreementConfirmed\":false}}");
        // Only after the init answer does the dialog evaluate the confirmAgreement handler, and
        // lastScript reads the script it evaluated most recently.
        assertEquals("handleUEMessage(`{\"handlerName\":\"confirmAgreement\"}`)", lastScript(dialog));
        return dialog;
    }

    @Test
    public void confirmAgreementAgreeOpensLoginAndDisagreeBlocksIt() throws Exception {
        // startAndInit also runs init against the SdkServer before login is tried below.
        startAndInit();
        landenexAgreementDialog dialog = confirmAgreementPage();
        dialog.onWebBrowserCB("agreeAgreement", "");
        idle();
        // Agreeing reports agreeAgreement to the game with content "{}", closes the dialog and
        // stores the flag as true.
        assertEquals("{}", lastMessage("agreeAgreement").get("content").getAsString());
        assertFalse(dialog.isShowing());
        assertTrue(landenexAgreementActivity.getConfirm(game));
        // With the flag true, login opens the user centre, and after its init answer the page is
        // handed the login handler.
        landenexUnityPlugin.login();
        idle();
        Dialog userCenter = latestDialog();
        ((landenexUserCenterDialog) userCenter).onWebBrowserCB("init", "{}");
        assertEquals("handleUEMessage(`{\"handlerName\": \"login\"}`)", lastScript(userCenter));

        dialog = confirmAgreementPage();
        // Disagreeing is reported exactly once and stores the flag as false.
        dialog.onWebBrowserCB("disagreeAgreement", "");
        idle();
        assertEquals(1, count("disagreeAgreement"));
        assertFalse(landenexAgreementActivity.getConfirm(game));
        // With the flag false, login opens no new dialog (the latest dialog stays the same object)
        // and only shows the needConfirmAgreement toast.
        Dialog before = latestDialog();
        landenexUnityPlugin.login();
        idle();
        assertEquals(string("needConfirmAgreement"), lastToast());
        assertSame(before, latestDialog());
    }

    @Test
    @Config(qualifiers = "ar-rEG") // a locale with its own digits
    public void showAgreementShowsTheDocumentAndCloses() {
        startGame();
        landenexUnityPlugin.initAgreement(AGREEMENT_JSON);
        // The number reaches the page as the string tid "3". Under the locale set above, the
        // assertion checks that it keeps its ASCII digit.
        landenexUnityPlugin.showAgreement(3);
        landenexAgreementDialog dialog = (landenexAgreementDialog) latestDialog();
        dialog.onWebBrowserCB("appMounted", "");
        // Unlike confirmAgreementPage, this init answer reports the agreement as already
        // confirmed.
        dialog.onWebBrowserCB("init", "{\"code\":1000,\"data\":{\"agreementConfirmed\":true}}");
        assertEquals("handleUEMessage(`{\"handlerName\":\"showAgreement\",\"tid\":\"3\"}`)", lastScript(dialog));

        // a link that no app on the device opens leaves the page as it is
        shadowOf(app()).checkActivities(true);
        // shouldOverrideUrlLoading returns true for the link, so the web view does not load it,
        // and the failed start leaves the dialog open.
        assertTrue(shadowOf(webView(dialog)).getWebViewClient().shouldOverrideUrlLoading(webView(dialog), request("mailto:help@localhost")));
        assertTrue(dialog.isShowing());
        // Closing only dismisses the page: the stored flag stays true from startGame, and neither
        // agree nor disagree is reported.
        dialog.onWebBrowserCB("close", "");
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(landenexAgreementActivity.getConfirm(game));
        assertEquals(0, count("agreeAgreement") + count("disagreeAgreement"));
    }

    @Test
    public void setLanguageFollowsTheInitScript() throws Exception {
        startGame();
        // Blanks the static sLandenexLib for one setLanguage call through reflection, then
        // restores the same object.
        Field lib = landenexUnityPlugin.class.getDeclaredField("sLandenexLib");
        lib.setAccessible(true);
        Object created = lib.get(null);
        lib.set(null, null);
        landenexUnityPlugin.setLanguage("en"); // before the library exists it does nothing
        lib.set(null, created);
        landenexUnityPlugin.setLanguage("en");
        landenexUnityPlugin.initAgreement(AGREEMENT_JSON);
        landenexUnityPlugin.showAgreement(1);
        landenexAgreementDialog dialog = (landenexAgreementDialog) latestDialog();
        dialog.onWebBrowserCB("appMounted", "");
        // After appMounted the last two logged scripts are the init script followed by
        // setupLanguage with the language set earlier. The language is therefore handed to the
        // page after its init script.
        List<String> scripts = scripts();
        assertEquals(landenexAgreementDialog.mInitScript, scripts.get(scripts.size() - 2));
        assertEquals("handleUEMessage(`{\"handlerName\":\"setupLanguage\",\"language\":\"en\"}`)", scripts.get(scripts.size() - 1));
    }
}
