/*
 * Sends the three QR-code requests (scan, login and cancel) to the SDK server as JSON POSTs. Each
 * request method builds its body from getCommonParamMap plus the scanned code. It adds a
 * bearer-token Authorization header and appends its relative path to the static baseUrl. The
 * static fields are shared state that landenexQrScanner.init fills, so init must run before any
 * request.
 */
package com.landenex.android.qrscanner;

import android.content.Context;

import com.landenex.android.share.http.HttpRequest;
import com.landenex.android.share.http.HttpRequestCallBack;

import java.util.HashMap;
import java.util.Map;

public class SdkServerApi {

    /**
     * These are relative paths. After init, baseUrl always ends with "/", so a base ending in
     * ".../sdk/" gives ".../sdk/api/v1/qrCode/scan".
     */
    private static final String QRCODE_SCAN = "api/v1/qrCode/scan";
    private static final String QRCODE_LOGIN = "api/v1/qrCode/login";
    private static final String QRCODE_CANCEL = "api/v1/qrCode/cancel";

    /**
     * Set by landenexQrScanner.init from the init JSON and read on every request; they stay null
     * until init succeeds.
     */
    public static String region;
    public static String appId;
    public static String baseUrl;
    public static String deviceName;
    public static String deviceId;

    protected static void qrCodeScan(Context context,
                                     String accessToken,
                                     String qrCode,
                                     HttpRequestCallBack httpRequestCallBack) {
        Map<String, String> paramMap = getCommonParamMap(context);
        paramMap.put("qrCode", qrCode);

        Map<String, String> headerMap = new HashMap<>();
        // The token is sent as "Bearer <token>"; the login and cancel requests build the same
        // header.
        headerMap.put("Authorization", "Bearer ".concat(accessToken));

        HttpRequest.postJson(baseUrl.concat(QRCODE_SCAN), paramMap, headerMap, httpRequestCallBack);
    }

    protected static void qrCodeLogin(Context context,
                                      String accessToken,
                                      String qrCode,
                                      HttpRequestCallBack httpRequestCallBack) {
        Map<String, String> paramMap = getCommonParamMap(context);
        paramMap.put("qrCode", qrCode);

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization", "Bearer ".concat(accessToken));

        HttpRequest.postJson(baseUrl.concat(QRCODE_LOGIN), paramMap, headerMap, httpRequestCallBack);
    }

    protected static void qrCodeCancel(Context context,
                                       String accessToken,
                                       String qrCode,
                                       HttpRequestCallBack httpRequestCallBack) {
        Map<String, String> paramMap = getCommonParamMap(context);
        paramMap.put("qrCode", qrCode);

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization", "Bearer ".concat(accessToken));

        HttpRequest.postJson(baseUrl.concat(QRCODE_CANCEL), paramMap, headerMap, httpRequestCallBack);
    }

    /**
     * Builds a fresh map on each call, so each caller can add "qrCode" without touching other
     * requests. package_name is left out when context is null, while the four static values are
     * always put, even when they are still null.
     */
    private static Map<String, String> getCommonParamMap(Context context) {
        Map<String, String> paramMap = new HashMap<>();

        if(context != null){
            paramMap.put("package_name", context.getPackageName());
        }
        paramMap.put("device_id", deviceId);
        paramMap.put("device_name", deviceName);
        paramMap.put("app_id", appId);
        paramMap.put("region", region);

        return paramMap;
    }
}
