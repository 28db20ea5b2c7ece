/*
 * Receives the order id of each purchase that a scan of owned purchases recovers.
 */
package com.landenex.android.share.callback;

public interface IQueryPurchasesCallback {
    void onPurchasesFound(String orderId);
}
