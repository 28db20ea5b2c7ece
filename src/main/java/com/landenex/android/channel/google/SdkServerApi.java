/*
 * Sends the two server requests of a Google Play purchase: creating an order and verifying a
 * purchase token. Both begin with a map of shared device and app fields taken from static fields,
 * which landenexPayChannel.init fills. Each request then adds its own fields and posts the map as
 * JSON to baseUrl joined with a relative path, so init must run before either call.
 */
package com.landenex.android.channel.google;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landenex.android.share.http.HttpRequest;
import com.landenex.android.share.http.HttpRequestCallBack;
import com.landenex.android.share.utils.landenexGsonUtil;

import java.util.HashMap;
import java.util.Map;

public class SdkServerApi {
    /**
     * Relative paths that are appended directly to baseUrl. They rely on the trailing "/" that
     * init adds, so a srvUrl of "srv" gives "srv/api/v1/pay/google/order".
     */
    private static final String ORDER = "api/v1/pay/google/order";
    private static final String VERIFY = "api/v1/pay/google/verify";

    /**
     * Static state shared by every request and set only by landenexPayChannel.init. Until init sets
     * it, baseUrl is null and baseUrl.concat throws NullPointerException.
     */
    public static String baseUrl;
    public static String appId;
    public static String deviceId;
    public static String deviceName;
    public static String region;

    /**
     * queryString is a JSON object. Each of its entries is copied into the body as a string, and
     * three client key names are renamed for the server.
     */
    protected static void order(Context context, String itemId, String price, String currencyCode, String gaeUid, String queryString, HttpRequestCallBack cb) {
        final Map<String, String> postDataMap = getCommonParamMap(context);
        try {
            // Any failure here is caught and only printed. Entries copied before the failure stay
            // in the map, and price, currency and product_id are still added.
            JsonObject jo = landenexGsonUtil.fromJson(queryString, JsonObject.class);
            for (String key : jo.keySet()) {
                JsonElement jsonElement = jo.get(key);
                // map client-side keys to the server's parameter names
                switch (key) {
                    case "itemUid":
                        key = "payload";
                        break;
                    case "roleUid":
                        key = "role_id";
                        break;
                    case "serverId":
                        key = "server_id";
                        break;
                }

                // Keys that are not renamed pass through unchanged and can overwrite common
                // fields; for example, a "region" entry replaces the common region. price,
                // currency and product_id are written afterwards, so they always win over
                // queryString entries with those names.
                postDataMap.put(key, jsonElement.getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        postDataMap.put("price", price);
        postDataMap.put("currency", currencyCode);
        postDataMap.put("product_id", itemId);

        final Map<String, String> headerMap = new HashMap<>();
        // Only the order call carries an Authorization header; gaeUid is sent as the bearer token.
        headerMap.put("Authorization", "Bearer ".concat(gaeUid));

        String url = baseUrl.concat(ORDER);
        HttpRequest.postJson(url, postDataMap, headerMap, cb);
    }

    protected static void verify(Context context, String orderId, String token, String itemId, HttpRequestCallBack cb) {
        final Map<String, String> postDataMap = getCommonParamMap(context);
        postDataMap.put("order_id", orderId);
        postDataMap.put("token", token);
        postDataMap.put("product_id", itemId);

        String url = baseUrl.concat(VERIFY);
        // Uses the postJson overload without a header map, so verify sends no Authorization
        // header.
        HttpRequest.postJson(url, postDataMap, cb);
    }

    /**
     * Builds a new map on each call, so one request's fields never leak into another. package_name
     * is left out when context is null.
     */
    private static Map<String, String> getCommonParamMap(Context context) {
        final Map<String, String> postDataMap = new HashMap<>();
        if (context != null) {
            postDataMap.put("package_name", context.getPackageName());
        }
        postDataMap.put("device_id", deviceId);
        postDataMap.put("device_name", deviceName);
        postDataMap.put("app_id", appId);
        postDataMap.put("region", region);

        return postDataMap;
    }
}
