/*
 * Runs Google Play Billing for one-time in-app products: connecting, price lookup, server order,
 * purchase screen, server verification and consumption. purchase looks up product details, calls
 * SdkServerApi.order, then startPay. The library answers in onPurchasesUpdated, which sends each
 * finished purchase through handlePurchase and consumePurchase. startQuery also starts a timer
 * that finds owned purchases every five minutes and pushes them down the same verify-and-consume
 * path with isQuery set. Recovered order ids go to queryPurchasesCallback. The shared isPurchase
 * flag makes the timer skip its scan while a purchase flow is open.
 */
package com.landenex.android.channel.google;

import android.app.Activity;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landenex.android.share.callback.IPurchaseCallback;
import com.landenex.android.share.callback.IQueryPurchasesCallback;
import com.landenex.android.share.callback.ISkuDetailsResponseCallback;
import com.landenex.android.share.http.HttpRequestCallBack;
import com.landenex.android.share.struct.SkuDetails;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

class GooglePayHelper implements PurchasesUpdatedListener {
    private final static String TAG = "GooglePayHelper";

    /**
     * Set when launchBillingFlow succeeds and cleared by cancellation, billing errors, verify
     * errors, a pending purchase or the consume result of a live flow. The timer thread reads it.
     */
    private volatile boolean isPurchase = false;
    /**
     * Set by each purchase call and used for every later result of that flow, including those
     * arriving through onPurchasesUpdated.
     */
    private IPurchaseCallback purchaseCallback;
    private IQueryPurchasesCallback queryPurchasesCallback;

    private Activity activity;
    private BillingClient billingClient;

    protected GooglePayHelper(Activity activity) {
        this.activity = activity;
        // The client sends purchase results to onPurchasesUpdated on this object. Pending one-time
        // purchases are enabled, so they can arrive and must be filtered there.
        this.billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    /**
     * One timer and one task instance: startQuery schedules the task, and onDestroy cancels the
     * timer.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // While a purchase flow is open the scan does nothing, so the purchase the flow is
            // about to handle is not also handled as a recovered one.
            if (isPurchase) {
                return;
            }
            queryPurchases();
        }
    };

    /**
     * Keeps the client connected with no limit on attempts. A failed setup retries after 3000 ms
     * through a Handler, and a disconnect posts a retry at once.
     */
    private void startConnect() {
        if (billingClient == null) {
            landenexLog.e("GooglePay, startConnect, billingClient is null!");
            return;
        }
        landenexLog.d("GooglePay, startConnect");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    landenexLog.i("GooglePay, Google Billing Client Connection success!");
                } else {
                    // 连接出错后尝试重连
                    new Handler().postDelayed(GooglePayHelper.this::startConnect, 3000);
                    landenexLog.i("GooglePay, Google Billing Client Connection failed! code: " +
                            billingResult.getResponseCode() +
                            " ,msg: " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnect right away
                landenexLog.e("GooglePay, Google Billing Client Disconnected ");

                // Posting rather than calling directly runs the reconnect on a later turn of the
                // current thread's looper, outside this listener call.
                new Handler().post(GooglePayHelper.this::startConnect);
            }
        });
    }

    protected void startQuery() {
        landenexLog.d("GooglePay, startQuery");
        // The first scan runs immediately and then every 300000 ms (5 * 60 * 1000). Because
        // startConnect comes after, the first scan can find the client not ready and return, so
        // recovery then waits for the next period.
        timer.schedule(timerTask, 0, 5 * 60 * 1000);
        startConnect();
    }

    /**
     * data must be a JSON object with string fields productId, accessToken and payLoad. A missing
     * field makes get return null, and getAsString then throws before any callback is made.
     */
    protected void purchase(String data, IPurchaseCallback purchaseCallback) {
        landenexLog.d("GooglePay, purchase");
        this.purchaseCallback = purchaseCallback;
        JsonObject jsonObject = landenexGsonUtil.fromJson(data, JsonObject.class);
        String sku = jsonObject.get("productId").getAsString();
        String accessToken = jsonObject.get("accessToken").getAsString();
        String payLoad = jsonObject.get("payLoad").getAsString();

        landenexLog.d("GooglePay, purchase, " + sku);

        // When the client is not connected the caller gets BILLING_UNAVAILABLE, and nothing
        // retries the purchase.
        if (!billingClient.isReady()) {
            landenexLog.e("GooglePay, purchase, google billing unavailable.");
            if (purchaseCallback != null) {
                purchaseCallback.onFailed(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "google billing unavailable.");
            }
            return;
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(sku)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();

        // The product is looked up as INAPP, and only the first returned entry is used.
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(
                            BillingResult billingResult,
                            List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            landenexLog.d("GooglePay, onProductDetailsResponse, billingResult is ok");
                            if (!productDetailsList.isEmpty()) {
                                ProductDetails productDetails = productDetailsList.get(0);
                                // requireNonNull throws if the product has no one-time offer. The
                                // price goes from micros to two decimals: 4990000 / 1_000_000f =
                                // 4.99, formatted "4.99" with ASCII digits whatever the locale.
                                long priceAmountMicros = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getPriceAmountMicros();
                                String price = String.format(Locale.ROOT, "%.2f", priceAmountMicros / 1_000_000f);

                                landenexLog.d("GooglePay, onProductDetailsResponse, begin call sdk server order, " + sku + "," + price);

                                // The server order is created before the billing flow. Its
                                // order_id is written into the purchase as the account and profile
                                // ids, which is how verify and the final callback read it back.
                                SdkServerApi.order(activity,
                                        sku,
                                        price,
                                        productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode(),
                                        accessToken,
                                        payLoad,
                                        new HttpRequestCallBack() {
                                            @Override
                                            protected void onResponse(JsonObject object) {
                                                landenexLog.d("GooglePay, SdkServerApi.order onResponse, " + object.toString());
                                                JsonElement elemOrderID = object.get("order_id");
                                                // A response without order_id leaves an empty
                                                // string, which is still passed on to startPay.
                                                String order_id = "";
                                                if (elemOrderID != null) {
                                                    order_id = elemOrderID.getAsString();
                                                }

                                                // If can_pay is false the caller gets onSuccess with
                                                // the order id and no billing flow is launched. A
                                                // response without can_pay throws here.
                                                if (!object.get("can_pay").getAsBoolean()) {
                                                    landenexLog.w("GooglePay, SdkServerApi.order onResponse, cant pay");
                                                    purchaseCallback.onSuccess(order_id);
                                                    return;
                                                }

                                                startPay(productDetails, order_id);
                                            }

                                            @Override
                                            protected void onError(int code, String errorMessage) {
                                                super.onError(code, errorMessage);
                                                landenexLog.e("GooglePay, SdkServerApi.order onError, " + code + "," + errorMessage);
                                                if (purchaseCallback != null) {
                                                    purchaseCallback.onFailed(code, "server error: " + errorMessage);
                                                }
                                            }
                                        });
                            } else {
                                landenexLog.e("GooglePay, onProductDetailsResponse resultList is empty. ");
                                // An OK response with no products is reported with the OK response
                                // code and a not-found message.
                                purchaseCallback.onFailed(billingResult.getResponseCode(), "not found product information in google shop");
                            }
                        } else {
                            landenexLog.e("GooglePay, onProductDetailsResponse Failed. code: " +
                                    billingResult.getResponseCode() +
                                    ",msg: " + billingResult.getDebugMessage());
                            purchaseCallback.onFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }
                    }
                });
    }

    /**
     * Opens the purchase screen for one product and stores orderID as both the account id and the
     * profile id. The outcome arrives later in onPurchasesUpdated, not here.
     */
    private void startPay(ProductDetails productDetails, String orderID) {
        landenexLog.d("GooglePay, start pay, " + orderID);

        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(orderID)
                .setObfuscatedProfileId(orderID)
                .build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        // OK only means the screen was shown. isPurchase stays set until a later result clears it.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            landenexLog.d("GooglePay, startPay success");
            isPurchase = true;
        } else {
            landenexLog.e("GooglePay, startPay Failed. code: " +
                    billingResult.getResponseCode() +
                    ",msg: " + billingResult.getDebugMessage());
            purchaseCallback.onFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // OK with a null purchase list falls through to the last branch and is reported as a
        // failure carrying the OK code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            landenexLog.d("GooglePay, onPurchasesUpdated, succeed");

            // A pending purchase ends the flow with a failure; the periodic scan handles it once it
            // reaches the PURCHASED state.
            for (Purchase purchase : purchases) {
                // PENDING状态不给发送货
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                    handlePurchase(purchase, false);
                } else {
                    isPurchase = false;
                    if (purchaseCallback != null) {
                        purchaseCallback.onFailed(billingResult.getResponseCode(), "purchase pending.");
                    }
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // 取消操作
            isPurchase = false;
            landenexLog.e("GooglePay, onPurchasesUpdated failed. code: " + billingResult.getResponseCode() + ". msg: " + billingResult.getDebugMessage());
            if (purchaseCallback != null) {
                purchaseCallback.onFailed(BillingClient.BillingResponseCode.USER_CANCELED, "user cancel.");
            }
        } else {
            // 其他错误
            isPurchase = false;
            landenexLog.e("GooglePay, onPurchasesUpdated failed. code: " + billingResult.getResponseCode() + ". msg: " + billingResult.getDebugMessage());
            if (purchaseCallback != null) {
                purchaseCallback.onFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        }
    }

    /**
     * Verifies one purchase with the SDK server using the profile id (the order id), the purchase
     * token and the first product id, then consumes it. With isQuery set, the readiness check is
     * skipped and purchaseCallback is never called.
     */
    private void handlePurchase(Purchase purchase, boolean isQuery) {
        // 交易校验
        if ((billingClient == null || !billingClient.isReady()) && !isQuery) {
            landenexLog.e("GooglePay, handlePurchase: google billing unavailable.");
            if (purchaseCallback != null) {
                purchaseCallback.onFailed(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "google billing unavailable.");
            }
            return;
        }

        landenexLog.d("GooglePay, handlePurchase, " + purchase.toString() + ", start SdkServerApi.verify");
        // requireNonNull throws if the purchase has no account identifiers.
        SdkServerApi.verify(activity,
                Objects.requireNonNull(purchase.getAccountIdentifiers()).getObfuscatedProfileId(),
                purchase.getPurchaseToken(),
                purchase.getProducts().get(0),
                new HttpRequestCallBack() {
                    @Override
                    protected void onResponse(JsonObject object) {
                        landenexLog.d("GooglePay, SdkServerApi.verify succeed");
                        consumePurchase(purchase, isQuery, false);
                    }

                    @Override
                    protected void onError(int code, String errorMessage) {
                        landenexLog.e("GooglePay, SdkServerApi.verify failed: " + code + " . " + errorMessage);
                        super.onError(code, errorMessage);
                        // Server code 1029 still leads to consumption, but with skipCallback set,
                        // so neither callback gets a success.
                        if (code == 1029) {
                            consumePurchase(purchase, isQuery, true);
                            return;
                        }

                        // Any other verify error ends a live flow. A scanned purchase fails
                        // quietly and stays unconsumed, so later scans return it again.
                        isPurchase = false;
                        if (!isQuery && purchaseCallback != null) {
                            purchaseCallback.onFailed(code, errorMessage);
                        }
                    }
                }
        );
    }

    /**
     * Consumes the purchase so the product can be bought again. The order id from the account id
     * goes to purchaseCallback for a live flow or to queryPurchasesCallback for a scanned one,
     * unless skipCallback is set.
     */
    private void consumePurchase(Purchase purchase, boolean isQuery, boolean skipCallback) {
        // When the callback for its path is missing, the purchase is left unconsumed, so a scanned
        // purchase stays owned and the next scan finds it again.
        if (isQuery && queryPurchasesCallback == null) {
            landenexLog.d("GooglePay, consumePurchase, isQuery and queryPurchasesCallback is null");
            return;
        }

        if (!isQuery && purchaseCallback == null) {
            landenexLog.d("GooglePay, consumePurchase, not isQuery and purchaseCallback is null");
            return;
        }


        if (billingClient == null) {
            landenexLog.e("GooglePay, consumePurchase, billingClient is null!");
            return;
        }

        landenexLog.d("GooglePay, consumePurchase: " + purchase.toString() + ", start consumeAsync");
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams,
                (billingResult, s) -> {
                    // For live flows isPurchase is cleared whether consumption succeeds or fails.
                    if (!isQuery) {
                        isPurchase = false;
                    }

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        landenexLog.d("GooglePay, consumeAsync success. json: " + purchase.getOriginalJson());
                        // requireNonNull throws if the purchase has no account identifiers. This
                        // value is the orderID that startPay stored.
                        String orderID = Objects.requireNonNull(purchase.getAccountIdentifiers()).getObfuscatedAccountId();

                        // 消耗成功
                        if (!isQuery && !skipCallback && purchaseCallback != null) {
                            purchaseCallback.onSuccess(orderID);
                        } else if (!skipCallback) {
                            // 如果丢单恢复
                            if (queryPurchasesCallback != null) {
                                queryPurchasesCallback.onPurchasesFound(orderID);
                            }
                        }
                        // Tracking runs after every successful consume, including those with
                        // skipCallback set.
                        trackPurchaseEvent(purchase);
                    } else {
                        // Consume failures of scanned purchases are only logged, and the purchase
                        // stays for the next scan.
                        landenexLog.e("GooglePay, consumeAsync failed. code: " + billingResult.getResponseCode() + ". msg: " + billingResult.getDebugMessage());
                        if (!isQuery) {
                            if (purchaseCallback != null) {
                                purchaseCallback.onFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Looks up the purchased product again after consumption, but the result is only logged.
     */
    private void trackPurchaseEvent(Purchase purchase) {
        landenexLog.d("GooglePay, trackPurchaseEvent, json: " + purchase.getOriginalJson());
        if (billingClient == null) {
            return;
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(purchase.getProducts().get(0))
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, list) ->
                        landenexLog.d("GooglePay, queryProductDetailsAsync, json: " + billingResult.toString()));
    }

    /**
     * Looks up several INAPP products in one request and returns them as SkuDetails. A null or
     * empty id list returns without calling the callback, and json is only logged.
     */
    protected void querySkuDetails(List<String> productIds, String json, ISkuDetailsResponseCallback callback) {
        landenexLog.d("GooglePay, querySkuDetails, " + json);

        if (productIds == null || productIds.isEmpty()) {
            landenexLog.w("GooglePay, querySkuDetails, no sku list, " + json);
            return;
        }

        if (!billingClient.isReady()) {
            landenexLog.e("GooglePay, querySkuDetails: google billing unavailable.");
            if (callback != null) {
                callback.onFailed(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "google billing unavailable.");
            }

            return;
        }

        ImmutableList.Builder<QueryProductDetailsParams.Product> builder = ImmutableList.builder();
        for (String productId : productIds) {
            builder.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        ImmutableList<QueryProductDetailsParams.Product> ps = builder.build();

        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder().setProductList(ps).build();

        // Both result branches call callback directly, so it must not be null once the query is
        // sent.
        billingClient.queryProductDetailsAsync(params,
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        landenexLog.d("GooglePay, queryProductDetailsAsync succeed");
                        callback.onSuccess(transformSkuDetails(list));
                    } else {
                        landenexLog.e("GooglePay, querySkuDetailsAsync Failed. code: " +
                                billingResult.getResponseCode() + ",msg: " + billingResult.getDebugMessage());
                        callback.onFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                });
    }

    /**
     * Copies each product's one-time offer fields into SkuDetails and keeps the input order. The
     * loop walks backwards and inserts at index 0, so [A, B, C] is visited C, B, A and ends as [A,
     * B, C]. A null list gives null, and a product with no one-time offer throws.
     */
    private List<SkuDetails> transformSkuDetails(List<ProductDetails> skuDetails) {
        if (skuDetails == null) {
            landenexLog.w("GooglePay, transformSkuDetails, skuDetails is null");
            return null;
        }

        landenexLog.d("GooglePay, transformSkuDetails");

        List<SkuDetails> list = new ArrayList<>();

        for (int i = skuDetails.size() - 1; i >= 0; i--) {
            ProductDetails originItem = skuDetails.get(i);

            SkuDetails item = new SkuDetails();
            item.description = originItem.getDescription();
            item.name = originItem.getName();
            item.productId = originItem.getProductId();
            item.price = originItem.getOneTimePurchaseOfferDetails().getFormattedPrice();
            item.priceAmountMicros = originItem.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            item.priceCurrencyCode = originItem.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            item.title = originItem.getTitle();
            item.type = originItem.getProductType();

            list.add(0, item);
        }

        return list;
    }

    /**
     * Runs on the timer thread. It asks for owned INAPP purchases and sends each PURCHASED one to
     * handlePurchase with isQuery set. A client that is not ready or a non-OK result simply waits
     * for the next period.
     */
    private void queryPurchases() {
        if (!billingClient.isReady()) {
            landenexLog.e("GooglePay, queryPurchases, billingClient is not ready");
            return;
        }

        landenexLog.d("GooglePay, queryPurchases start.");
        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();

        billingClient.queryPurchasesAsync(
                queryPurchasesParams,
                (billingResult, purchases) -> {
                    landenexLog.d("GooglePay, queryPurchasesAsync." + billingResult.toString());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (int i = 0; i < purchases.size(); i++) {
                            Purchase purchase = purchases.get(i);
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                handlePurchase(purchase, true);
                            }
                        }
                    }
                });
    }

    /**
     * Gets the order ids of purchases recovered by the scan. Without it, scanned purchases are
     * verified but never consumed.
     */
    protected void setQueryPurchasesCallback(IQueryPurchasesCallback callback) {
        landenexLog.d("GooglePay, setQueryPurchasesCallback.");
        this.queryPurchasesCallback = callback;
    }

    protected void onResume() {

    }

    protected void onDestroy() {
        landenexLog.d("GooglePay, onDestroy.");
        // Cancelling the timer stops further scans. The client and activity are then cleared; a
        // verify or consume result that arrives later finds no client and stops there.
        timer.cancel();
        billingClient.endConnection();
        billingClient = null;
        activity = null;
    }
}
