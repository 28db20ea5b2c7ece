/*
 * Receives the product details of a query, or a code and message.
 */
package com.landenex.android.share.callback;

import com.landenex.android.share.struct.SkuDetails;

import java.util.List;

public interface ISkuDetailsResponseCallback {
    void onSuccess(List<SkuDetails> skuDetails);

    void onFailed(int code, String msg);
}
