/*
 * Drives a QR-code login confirmation. The host calls init once with a JSON config, then
 * qrCodeValidate to open the barcode scanner activity, and must forward its activity results to
 * onActivityResult here. A scanned code is sent to the server for validation. On success the user
 * is asked to confirm, and that answer decides whether a login or a cancel request follows. The
 * access token from qrCodeValidate is kept in a static field and reused by every later request in
 * the flow, so a new scan replaces it for any callbacks still pending.
 */
package com.landenex.android.qrscanner;

import static com.landenex.android.share.Constants.REQUEST_CODE_QRCODE_SCANNER;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.ScanOptions;
import com.landenex.android.share.callback.MessageBoxCallback;
import com.landenex.android.share.http.HttpRequestCallBack;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexMessageBox;
import com.landenex.android.share.utils.landenexResourceTools;

public class landenexQrScanner {
    /**
     * Token from the latest qrCodeValidate call; all three server requests in the flow read it.
     */
    static String sAccessToken;

    /**
     * Reads appId, deviceId, deviceName, region and srvUrl in that order. A missing key makes get
     * return null, so getAsString throws, and the exception is caught and logged. Any fields
     * assigned before the failing key keep their new values.
     */
    public static void init(String sdkInitJson) {
        try {
            JsonObject obj = landenexGsonUtil.fromJson(sdkInitJson, JsonObject.class);
            SdkServerApi.appId = obj.get("appId").getAsString();
            SdkServerApi.deviceId = obj.get("deviceId").getAsString();
            SdkServerApi.deviceName = obj.get("deviceName").getAsString();
            SdkServerApi.region = obj.get("region").getAsString();

            SdkServerApi.baseUrl = obj.get("srvUrl").getAsString();
            // A value ending in "sdk" becomes "sdk/", so SdkServerApi can append its relative
            // paths directly.
            if (!SdkServerApi.baseUrl.endsWith("/")) {
                SdkServerApi.baseUrl += "/";
            }

            landenexLog.i("landenexQrScanner.init succeed");
        }
        catch (final Exception e) {
            landenexLog.e("landenexQrScanner.init failed");
            landenexLog.exception(e);
        }
    }

    public static void qrCodeValidate(Activity activity, String accessToken) {
        sAccessToken = accessToken;

        // Open The Camera For User To Scan The QRCode
        ScanOptions options = new ScanOptions();
        // The scanner's result comes back to the host activity under REQUEST_CODE_QRCODE_SCANNER,
        // and the host must pass it on to onActivityResult here.
        Intent intent = options.createScanIntent(activity);
        activity.startActivityForResult(intent, REQUEST_CODE_QRCODE_SCANNER);
    }

    public static void onActivityResult(Activity activity,
                                        int requestCode,
                                        int resultCode,
                                        Intent data) {
        // Other request codes are ignored, so the host can forward every result here. Result codes
        // other than OK and canceled do nothing.
        if (requestCode == REQUEST_CODE_QRCODE_SCANNER) {
            // Handle the QRCode Result Of Scanning
            if (resultCode == Activity.RESULT_OK) {
                if(data == null) {
                    landenexLog.d("landenexQrScanner, onActivityResult, QRCODE_SCANNER_CODE, data is null");
                    return ;
                }
                // Deal With Camera Permission Not Granted By Users
                if(data.hasExtra("MISSING_CAMERA_PERMISSION")) {
                    landenexLog.d("landenexQrScanner, onActivityResult, QRCODE_SCANNER_CODE, canceled");
                    return ;
                }
                // content is null when the extra is absent; it is passed on unchanged.
                String content = data.getStringExtra("SCAN_RESULT");
                landenexLog.d("landenexQrScanner, onActivityResult, QRCODE_SCANNER_CODE, " + content);

                processQrCodeScanResult(activity, content);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                landenexLog.d("landenexQrScanner, onActivityResult, QRCODE_SCANNER_CODE, canceled");
            }
        }
    }

    /**
     * Chains three server steps through callbacks: scan validates the code, then the confirmation
     * box chooses login or cancel. act and content are captured for use in the later callbacks.
     */
    private static void processQrCodeScanResult(final Activity act,
                                                final String content) {
        // Call Server To Validate QRCode
        SdkServerApi.qrCodeScan(act, sAccessToken, content, new HttpRequestCallBack() {
            @Override
            protected void onResponse(JsonObject response) {
                landenexLog.i("landenexQrScanner, SdkServerApi.qrCodeScan succeed");

                // Message texts are looked up by resource name when each callback runs.
                String message = landenexResourceTools.getString(act, "landenex_qrcode_scan_succeed");
                // If Scan Succeed, Give Users An Alert Message For Confirmation
                landenexMessageBox.confirm(act, null, message, new MessageBoxCallback() {
                    @Override
                    public void confirm() {
                        // Call Server To Confirm QRCode Scanning Result
                        SdkServerApi.qrCodeLogin(act, sAccessToken, content, new HttpRequestCallBack(){
                            @Override
                            protected void onResponse(JsonObject response) {
                                String message = landenexResourceTools.getString(act, "landenex_qrcode_login_succeed");
                                landenexMessageBox.alert(act, null, message, null);
                            }

                            @Override
                            protected void onError(int errorCode, String errorMsg) {
                                String message = landenexResourceTools.getString(act, "landenex_qrcode_login_failed");
                                landenexMessageBox.alert(act, null, message, null);
                            }
                        });
                    }

                    @Override
                    public void cancel() {
                        // Call Server To Cancel QRCode Scanning Result
                        landenexLog.e("landenexQrScanner, cancel login");
                        // No callback is passed, so the result of the cancel request is never
                        // shown to the user.
                        SdkServerApi.qrCodeCancel(act, sAccessToken, content, null);
                    }
                });
            }

            @Override
            protected void onError(int errorCode, String errorMsg) {
                landenexLog.e("landenexQrScanner, SdkServerApi.qrCodeScan failed, " + errorCode + "," + errorMsg);
                // A failed validation also sends a cancel for the same code before the user is
                // alerted.
                SdkServerApi.qrCodeCancel(act, sAccessToken, content, null);

                String message = landenexResourceTools.getString(act, "landenex_qrcode_scan_failed");
                landenexMessageBox.alert(act, null, message, null);
            }
        });
    }
}
