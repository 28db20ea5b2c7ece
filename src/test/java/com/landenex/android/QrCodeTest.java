/*
 * Tests the QR code login flow. qrCodeValidate starts a scanner activity for result, and the
 * scanned code comes back through landenexActivity. The SDK posts the code to the server and shows
 * a message box whose buttons lead to the login or cancel request. The server's recorded requests
 * are read through last(). Each await waits for the server's answer by watching the latest dialog
 * change from one it remembered.
 */
package com.landenex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.landenex.android.share.Constants;
import com.landenex.android.share.R;
import com.landenex.android.unityplugin.landenexUnityPlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import sdkserver.SdkServer;

public class QrCodeTest extends GameTestBase {

    /**
     * Checks that the scan starts for result with the scanner's SCAN action and the SDK's request
     * code, and returns the intent so a result can be delivered for it.
     */
    private Intent scanIntent(String token) {
        landenexUnityPlugin.qrCodeValidate(token);
        idle();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_CODE_QRCODE_SCANNER, started.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        return started.intent;
    }

    /** The scanner reads a code; its result goes back through landenexActivity. */
    private Dialog scanned(String code) throws Exception {
        Intent intent = scanIntent("token-1");
        // Remembers the dialog shown before the result, so the await can tell when the answer's
        // dialog has replaced it.
        Dialog box = latestDialog();
        // The scanned text travels in the SCAN_RESULT extra.
        shadowOf(game).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        await("the server's answer", () -> latestDialog() != box);
        return latestDialog();
    }

    private static String message(Dialog box) {
        return ((TextView) box.findViewById(R.id.tv_message)).getText().toString();
    }

    private SdkServer.Request last() {
        // The newest request the server has received.
        return server.received().get(server.received().size() - 1);
    }

    @Test
    public void scannedCodeIsConfirmedThenLoggedInOrCancelled() throws Exception {
        startAndInit();
        Dialog confirm = scanned("code-1");
        // The scan request carries the token from qrCodeValidate as a Bearer header and the
        // scanned code in the body.
        assertEquals("api/v1/qrCode/scan", last().path);
        assertEquals("Bearer token-1", last().authorization);
        assertEquals("code-1", last().body.get("qrCode").getAsString());
        assertEquals(string("landenex_qrcode_scan_succeed"), message(confirm));
        // Confirming sends the login request and, once answered, shows the login-succeeded
        // message.
        confirm.findViewById(R.id.btn_confirm).performClick();
        await("the login answer", () -> latestDialog() != confirm);
        assertEquals("api/v1/qrCode/login", last().path);
        assertEquals(string("landenex_qrcode_login_succeed"), message(latestDialog()));

        Dialog declined = scanned("code-2");
        // Declining sends the cancel request for the same code.
        declined.findViewById(R.id.btn_cancel).performClick();
        await("the cancel request", () -> last().path.equals("api/v1/qrCode/cancel"));
        assertEquals("code-2", last().body.get("qrCode").getAsString());

        // The same code is scanned twice before either is confirmed. The first confirm succeeds,
        // and the second confirm of the used code gets the login-failed message.
        Dialog first = scanned("code-3");
        Dialog second = scanned("code-3");
        first.findViewById(R.id.btn_confirm).performClick();
        await("the first login", () -> latestDialog() != second);
        second.findViewById(R.id.btn_confirm).performClick();
        Dialog succeeded = latestDialog();
        await("the second login", () -> latestDialog() != succeeded);
        assertEquals(string("landenex_qrcode_login_failed"), message(latestDialog()));
    }

    @Test
    public void refusedScanIsCancelledAndAbortedScansSendNothing() throws Exception {
        startAndInit();
        // An empty scan result shows the scan-failed message and still sends a cancel request.
        Dialog alert = scanned("");
        assertEquals(string("landenex_qrcode_scan_failed"), message(alert));
        await("the cancel request", () -> last().path.equals("api/v1/qrCode/cancel"));

        // A cancelled result, the missing-camera-permission extra, and an OK result with no data
        // each send nothing. The sleep gives any background request time to arrive before the
        // count is compared.
        int sent = server.received().size();
        shadowOf(game).receiveResult(scanIntent("token-1"), Activity.RESULT_CANCELED, null);
        shadowOf(game).receiveResult(scanIntent("token-1"), Activity.RESULT_OK, new Intent().putExtra("MISSING_CAMERA_PERMISSION", true));
        shadowOf(game).receiveResult(scanIntent("token-1"), Activity.RESULT_OK, null);
        Thread.sleep(300);
        idle();
        assertEquals(sent, server.received().size());
    }
}
