/*
 * Parses one purchase JSON string into fields at construction and keeps the raw JSON and the
 * signature alongside them. Missing keys do not fail: optString gives an empty string, optLong and
 * optInt give 0, and optBoolean gives false. Only malformed JSON throws JSONException.
 */
package com.torvodor.reader.lib.iab.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order as the store reports it: the purchase data JSON and its signature.
 */
public class Purchase {
    /**
     * Set by the caller, not read from the JSON; IabHelper passes inapp or subs.
     */
    String mItemType;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    boolean mIsAutoRenewing;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // consumeAsync sends this token to the store to consume the purchase.
        mToken = o.optString("purchaseToken");
        mIsAutoRenewing = o.optBoolean("autoRenewing");
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public boolean isAutoRenewing() { return mIsAutoRenewing; }

    @Override
    public String toString() {
        // Prints the raw JSON, so the token and the payload appear wherever this string is logged.
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
