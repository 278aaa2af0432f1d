/*
 * Parses one product entry at construction and keeps the raw JSON. Absent keys fall back to empty
 * strings or 0 instead of throwing, and only malformed JSON raises JSONException.
 */
package com.torvodor.reader.lib.iab.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, parsed from one JSON entry of getSkuDetails' DETAILS_LIST.
 */
public class SkuDetails {
    /**
     * mItemType is the type the query asked for, while mType is the type field the store put in
     * the JSON.
     */
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    long mPriceAmountMicros;
    String mPriceCurrencyCode;
    String mTitle;
    String mDescription;
    String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        // The price in millionths of the currency unit, for example 1990000 for 1.99, stored next
        // to the store's formatted price string.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public long getPriceAmountMicros() { return mPriceAmountMicros; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
}
