/*
 * Google Play implementation of the pay-channel interface. init parses a JSON settings string into
 * SdkServerApi's static fields and creates one GooglePayHelper. purchase and startQuery pass their
 * work to that helper. init must run first: without it, purchase only logs an error and never
 * calls its callback.
 */
package com.landenex.android.channel.google;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landenex.android.share.IsnsdkPayChannel;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.IQueryPurchasesCallback;
import com.landenex.android.share.callback.ISkuDetailsResponseCallback;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;

import java.util.List;

public class landenexPayChannel implements IsnsdkPayChannel {
    /**
     * Created by the first init call and kept for the life of this channel.
     */
    GooglePayHelper payHelper;

    /*
     * 初始化支付SDK
     * @param jsonStrParameter 传递参数，Json字典形式字符串，包含以下参数：
     *       appId
     *       deviceId
     *       deviceName
     *       region
     *       srvUrl(游戏后台服务地址)
     */
    @Override
    public void init(Activity activity, String jsonStrParameter) {
        // Later init calls keep the existing helper, so only the first call's activity is passed
        // to it. The settings below are still re-read on every call.
        if (payHelper == null)
            payHelper = new GooglePayHelper(activity);

        try {
            // Keys are read in this order. A missing key makes get return null, and getAsString
            // then throws; the catch below handles it, so every field after the missing one keeps
            // its previous value. For example, a missing "region" also leaves baseUrl unset.
            JsonObject jsObjParam = landenexGsonUtil.fromJson(jsonStrParameter, JsonObject.class);
            // appId
            {
                JsonElement jsonElement = jsObjParam.get("appId");
                SdkServerApi.appId = jsonElement.getAsString();
            }

            // deviceId
            {
                JsonElement jsonElement = jsObjParam.get("deviceId");
                SdkServerApi.deviceId = jsonElement.getAsString();
            }

            // deviceName
            {
                JsonElement jsonElement = jsObjParam.get("deviceName");
                SdkServerApi.deviceName = jsonElement.getAsString();
            }

            // region
            {
                JsonElement jsonElement = jsObjParam.get("region");
                SdkServerApi.region = jsonElement.getAsString();
            }

            // srvUrl
            {
                JsonElement jsonElement = jsObjParam.get("srvUrl");
                SdkServerApi.baseUrl = jsonElement.getAsString();
                // Adds a trailing slash so the relative paths in SdkServerApi join correctly;
                // "srv" becomes "srv/", while "srv/" is left unchanged.
                if (!SdkServerApi.baseUrl.endsWith("/"))
                    SdkServerApi.baseUrl += "/";
            }
        } catch (Exception e) {
            landenexLog.e(e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }

    /*
     * 购买接口
     * @param productID: 产品id
     * @param callback: 支付结果回调
     */
    @Override
    public void purchase(String productID,
                         IPurchaseCallback callback) {
        // Returns without calling callback, so the caller gets no purchase result at all.
        if (payHelper == null) {
            landenexLog.e("ChannelSDK.purchase, payHelper is null");
            return;
        }

        payHelper.purchase(productID, callback);
    }

    @Override
    public void querySkuDetails(List<String> skuList, String skuType, ISkuDetailsResponseCallback callback) {

    }

    @Override
    public void startQuery() {
        // Unlike purchase, this has no null check and depends on init having created payHelper.
        payHelper.startQuery();
    }

    @Override
    public void setQueryPurchasesCallback(IQueryPurchasesCallback callback) {

    }
}
