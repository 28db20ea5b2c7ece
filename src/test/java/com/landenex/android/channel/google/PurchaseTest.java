package com.landenex.android.channel.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.landenex.android.GameTestBase;
import com.landenex.android.lib.landenexLib;
import com.landenex.android.lib.landenexUserCenterDialog;
import com.landenex.android.share.LoadingDialog;
import com.landenex.android.unityplugin.landenexUnityPlugin;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import sdkserver.SdkServer;

public class PurchaseTest extends GameTestBase {
    /**
     * accessToken becomes the order's Bearer header. payLoad is a JSON string of its own, whose
     * itemUid, roleUid and serverId reach the order body as payload, role_id and server_id. There
     * is no price or currency here.
     */
    private static final String PURCHASE =
            "{\"productId\":\"gem_1\",\"accessToken\":\"token-1\",\"payLoad\":\"{\\\"itemUid\\\":\\\"item-1\\\",\\\"roleUid\\\":\\\"role-1\\\",\\\"serverId\\\":\\\"s1\\\"}\"}";

    /** The google pay channel's helper that init made; Play Store answers reach it as its listener. */
    private static GooglePayHelper helper() throws Exception {
        // Fields are read by name, so renaming sLandenexLib, mPayChannelSDKs or payHelper fails
        // only at run time. Reading the first with get(null) needs it to be static.
        Field lib = landenexUnityPlugin.class.getDeclaredField("sLandenexLib");
        lib.setAccessible(true);
        Field channels = landenexLib.class.getDeclaredField("mPayChannelSDKs");
        channels.setAccessible(true);
        return ((landenexPayChannel) ((Map<?, ?>) channels.get(lib.get(null))).get("google")).payHelper;
    }

    /**
     * Keeps overwriting the match, so the latest request to the path wins, or null if none came.
     */
    private SdkServer.Request lastRequest(String path) {
        SdkServer.Request found = null;
        for (SdkServer.Request request : server.received()) {
            if (request.path.equals(path)) found = request;
        }
        return found;
    }

    @Test
    public void withoutAPlayStoreThePurchaseFails() throws Exception {
        startAndInit();
        // No PaidBilling is installed, so the channel keeps its own billing client, which finds no
        // Play Store.
        landenexUnityPlugin.purchase(PURCHASE);
        idle();
        JsonObject answer = content(lastMessage("purchase"));
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, answer.get("code").getAsInt());
        assertEquals("google billing unavailable.", answer.get("msg").getAsString());
        assertEquals(string("pay_failed") + " google billing unavailable.", lastToast());
        assertFalse(latestDialog() instanceof LoadingDialog && latestDialog().isShowing());
    }

    /** Buys gem_1 up to the billing flow, which the paid client launches. */
    private String orderAndLaunch(PaidBilling billing) throws Exception {
        landenexUnityPlugin.purchase(PURCHASE);
        // Returns once the billing client records a launched flow; callers then read the order
        // request, which is logged by that point.
        await("the billing flow", () -> billing.launched != null);
        return billing.launched.zzc(); // the obfuscated account id: the server's order id
    }

    /** A login success starts the scan of owned purchases, which verifies what it finds. */
    private void loginStartsTheScan() throws Exception {
        landenexUnityPlugin.login();
        idle();
        landenexUserCenterDialog userCenter = (landenexUserCenterDialog) latestDialog();
        userCenter.onWebBrowserCB("init", "{}");
        userCenter.onWebBrowserCB("login", "{\"code\":1000,\"msg\":\"succeed\",\"data\":{\"loginType\":\"google\"}}");
        // Returns on any verify request, so it only waits for the scan's own verify when none was
        // sent earlier in the test.
        await("the scan's verify", () -> lastRequest("api/v1/pay/google/verify") != null);
    }

    @Test
    @Config(qualifiers = "ar-rEG") // a locale with its own digits
    public void paidPurchaseIsOrderedVerifiedAndConsumed() throws Exception {
        startAndInit();
        PaidBilling billing = PaidBilling.install(helper());
        String orderId = orderAndLaunch(billing);
        assertTrue(latestDialog() instanceof LoadingDialog && latestDialog().isShowing());
        SdkServer.Request order = lastRequest("api/v1/pay/google/order");
        assertEquals("Bearer token-1", order.authorization);
        // The ar-rEG locale has its own digits, so this proves the price is sent in ASCII digits.
        // Price and currency come from the billing side, not from PURCHASE.
        assertEquals("4.99", order.body.get("price").getAsString());
        assertEquals("USD", order.body.get("currency").getAsString());
        assertEquals("item-1", order.body.get("payload").getAsString());
        assertEquals("role-1", order.body.get("role_id").getAsString());
        assertEquals("s1", order.body.get("server_id").getAsString());
        assertEquals("dev-1", order.body.get("device_id").getAsString());
        assertNotNull(order.body.get("nonce"));

        // Plays the Play Store: an OK result and one purchase carrying the order id and token
        // tok-1, which the channel verifies with the server and then consumes.
        helper().onPurchasesUpdated(PaidBilling.result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(PaidBilling.purchase(orderId, "tok-1")));
        await("the purchase answer", () -> lastMessage("purchase") != null);
        JsonObject answer = content(lastMessage("purchase"));
        assertEquals(1000, answer.get("code").getAsInt());
        assertEquals(orderId, answer.getAsJsonObject("data").get("order_id").getAsString());
        assertEquals(Collections.singletonList("tok-1"), billing.consumed);
        assertEquals(string("pay_success"), lastToast());
        assertFalse(latestDialog().isShowing());

        // the same purchase again: the server answers 1029, it is consumed and the game hears nothing
        helper().onPurchasesUpdated(PaidBilling.result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(PaidBilling.purchase(orderId, "tok-1")));
        // Waits on the consume count, because no message arrives to wait for.
        await("the second consume", () -> billing.consumed.size() == 2);
        assertEquals(1, count("purchase"));

        // the item is paid for: the server says can_pay false and no billing flow is launched
        billing.launched = null;
        landenexUnityPlugin.purchase(PURCHASE);
        await("the second purchase answer", () -> count("purchase") == 2);
        assertEquals(orderId, content(lastMessage("purchase")).getAsJsonObject("data").get("order_id").getAsString());
        assertNull(billing.launched);
    }

    @Test
    public void pendingPurchaseEndsTheFlowAndTheScanTakesItOnceItIsPaid() throws Exception {
        startAndInit();
        PaidBilling billing = PaidBilling.install(helper());
        String orderId = orderAndLaunch(billing);
        // A PENDING purchase ends the flow with "purchase pending." and closes the loading dialog.
        helper().onPurchasesUpdated(PaidBilling.result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(PaidBilling.purchase(orderId, "tok-3", Purchase.PurchaseState.PENDING)));
        idle();
        assertEquals("purchase pending.", content(lastMessage("purchase")).get("msg").getAsString());
        assertFalse(latestDialog().isShowing());

        billing.owned.add(PaidBilling.purchase(orderId, "tok-3", Purchase.PurchaseState.PURCHASED));
        loginStartsTheScan();
        assertEquals("tok-3", lastRequest("api/v1/pay/google/verify").body.get("token").getAsString());
    }

    @Test
    public void cancelledPurchaseFailsAndTheScanVerifiesWhatWasBoughtLater() throws Exception {
        startAndInit();
        PaidBilling billing = PaidBilling.install(helper());
        String orderId = orderAndLaunch(billing);
        // The game gets the billing code itself and "user cancel.", though no purchase list comes.
        helper().onPurchasesUpdated(PaidBilling.result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        idle();
        JsonObject answer = content(lastMessage("purchase"));
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, answer.get("code").getAsInt());
        assertEquals("user cancel.", answer.get("msg").getAsString());

        // the purchase went through after all; a login success starts the scan that finds it
        billing.owned.add(PaidBilling.purchase(orderId, "tok-2"));
        loginStartsTheScan();
        SdkServer.Request verify = lastRequest("api/v1/pay/google/verify");
        assertEquals(orderId, verify.body.get("order_id").getAsString());
        assertEquals("tok-2", verify.body.get("token").getAsString());
        // Leaves time for a consume that would follow the verify, so the empty list below is not
        // merely early.
        Thread.sleep(300);
        idle();
        assertTrue("consumed only with a query callback, which the channel never sets", billing.consumed.isEmpty());
    }
}
