/*
 * One product's store details, copied from the billing library's product details.
 */
package com.landenex.android.share.struct;

public class SkuDetails {
    public String productId;
    public String type;
    public String title;
    public String name;
    public String description;
    public String price;
    public long priceAmountMicros;
    public String priceCurrencyCode;
}
