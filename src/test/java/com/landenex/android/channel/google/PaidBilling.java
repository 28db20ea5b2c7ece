/*
 * A BillingClient that GooglePayHelper tests swap in by reflection and that answers each call on
 * the calling thread before returning. The connection succeeds, and every product query yields the
 * same single product built from JSON. A launched flow is only recorded, consumes record their
 * tokens, and a purchase query returns a snapshot of owned. A test installs it, fills owned if
 * needed, drives the helper, and then reads launched and consumed.
 */
package com.landenex.android.channel.google;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tests only: Google Play billing set to paid, as the one exception allows. The client is ready,
 * knows gem_1 at 4.99 USD, launches every billing flow, owns the purchases a test gives it and
 * consumes what it is asked to; what the SDK does not call is unsupported.
 */
class PaidBilling extends BillingClient {
    /**
     * Copy-on-write lists let a test add or read while a callback is iterating, without a
     * ConcurrentModificationException.
     */
    final List<Purchase> owned = new CopyOnWriteArrayList<>();
    final List<String> consumed = new CopyOnWriteArrayList<>();
    /**
     * The last params passed to launchBillingFlow, or null until a flow is launched. volatile
     * makes a write from another thread visible to the test.
     */
    volatile BillingFlowParams launched;

    /** Puts a paid client in place of the one that the helper made. */
    static PaidBilling install(GooglePayHelper helper) throws Exception {
        PaidBilling billing = new PaidBilling();
        Field client = GooglePayHelper.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(helper, billing);
        return billing;
    }

    static BillingResult result(int code) {
        // The debug message repeats the code, for example result(BillingResponseCode.OK) carries
        // "code 0".
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code " + code).build();
    }

    static Purchase purchase(String orderId, String token) throws Exception {
        return purchase(orderId, token, Purchase.PurchaseState.PURCHASED);
    }

    /**
     * orderId fills both the account and the profile field of the JSON, while its own orderId is
     * always "GPA.1". Any state other than PENDING is written as purchased.
     */
    static Purchase purchase(String orderId, String token, int state) throws Exception {
        // the Play Store's JSON writes a purchased state as 0 and a pending one as 4
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.landenex.android\",\"productId\":\"gem_1\","
                + "\"purchaseTime\":1,\"purchaseState\":" + (state == Purchase.PurchaseState.PENDING ? 4 : 0) + ",\"purchaseToken\":\"" + token + "\",\"quantity\":1,"
                + "\"obfuscatedAccountId\":\"" + orderId + "\",\"obfuscatedProfileId\":\"" + orderId + "\"}", "signature");
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // The listener is called synchronously with OK, so setup completes before startConnection
        // returns.
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        try {
            // ProductDetails offers no public constructor, so its String constructor is used
            // through reflection. A failure becomes an IllegalStateException and fails the test.
            // The params are ignored, and 4990000 micros divided by 1,000,000 gives 4.99.
            Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
            details.setAccessible(true);
            listener.onProductDetailsResponse(result(BillingResponseCode.OK), Collections.singletonList(details.newInstance(
                    "{\"productId\":\"gem_1\",\"type\":\"inapp\",\"title\":\"Gems\",\"name\":\"Gems\",\"oneTimePurchaseOfferDetails\":"
                            + "{\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$4.99\"}}")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only records the params and reports OK. No purchase update is sent from here, so a test
        // must deliver any purchase itself.
        launched = params;
        return result(BillingResponseCode.OK);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        // Each consume records its token, then reports OK with that same token.
        consumed.add(params.getPurchaseToken());
        listener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken());
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // A copy is handed over, so later changes to owned do not alter a list already delivered.
        // The query's product type is ignored.
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(owned));
    }

    @Override
    public void endConnection() {
    }

    /**
     * The remaining methods throw, so any call the helper was not expected to make fails the test
     * at once.
     */
    @Override public int getConnectionState() { throw new UnsupportedOperationException(); }
    @Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { throw new UnsupportedOperationException(); }
    @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { throw new UnsupportedOperationException(); }
    @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { throw new UnsupportedOperationException(); }
    @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { throw new UnsupportedOperationException(); }
    @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void queryPurchasesAsync(String type, PurchasesResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { throw new UnsupportedOperationException(); }
}
