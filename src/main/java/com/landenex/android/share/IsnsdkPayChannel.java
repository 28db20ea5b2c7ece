/*
 * Defines a payment-channel plugin and a reflective factory that mirrors the auth one. Each
 * channel is initialised with the game activity and a config string, then asked to purchase, query
 * purchases and SKU details, and given activity results and a destroy signal. Only init and
 * purchase are abstract.
 */
package com.landenex.android.share;

import android.app.Activity;
import android.content.Intent;

import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.IQueryPurchasesCallback;
import com.landenex.android.share.callback.ISkuDetailsResponseCallback;
import com.landenex.android.share.utils.landenexLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IsnsdkPayChannel {

    /**
     * 收集支付渠道类
     */
    static Map<String, IsnsdkPayChannel> gatherChannels(String payWays) {
        Map<String, IsnsdkPayChannel> payChannelMap = new HashMap<>();
        try {
            String[] wayArr = payWays.split(",");
            for (String payWay : wayArr) {
                String payClassName = "com.landenex.android.channel." + payWay + ".landenexPayChannel";
                try {
                    payChannelMap.put(payWay, (IsnsdkPayChannel) Class.forName(payClassName)
                            .getDeclaredConstructor()
                            .newInstance());
                    landenexLog.i("gatherChannels, payWay:" + payWay);
                }catch (ClassNotFoundException e){
                    continue;
                }
            }
        }catch (Exception e) {
            landenexLog.exception(e);
        }

        return payChannelMap;
    }

    /**
     * 初始化
     */
    void init(Activity gameActivity, String payConfig);

    /**
     * 购买
     */
    void purchase(String productID, IPurchaseCallback callback);

    /**
     * 设置查询购买回调
     */
    default void setQueryPurchasesCallback(IQueryPurchasesCallback queryPurchasesCallback){}

    /**
     * 开始查询
     */
    default void startQuery(){}

    /**
     * 查询商品信息
     */
    default void querySkuDetails(List<String> skuList, String skuType,ISkuDetailsResponseCallback responseCallback){}


    default void onActivityResult(int requestCode, int resultCode, Intent data) {}

    default void onDestroy(){}
}
