// Stand-in for the store's in-app billing service (Play billing v3). It answers unpaid: no
// purchase is owned, a purchase flow ends without payment (BuyActivity returns a cancel), and
// consuming answers OK. SKU details come from products.json (stubs/resources). Owned purchases,
// which only a paid purchase adds, are kept in the app's preferences "stub.billing.<type>".
// There is no store app to ask, so the app's context comes from ActivityThread.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class StoreBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ERROR = 6;

    static final String EXTRA_SKU = "sku";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

    /**
     * Test hook, set by code among the tests alone: while true, a purchase flow is paid and the
     * item becomes owned. Nothing in the app sets it.
     */
    static boolean sPaid = false;

    private static StoreBillingService sInstance;

    static synchronized StoreBillingService getInstance() {
        if (sInstance == null) {
            sInstance = new StoreBillingService();
        }
        return sInstance;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean known = "inapp".equals(type) || "subs".equals(type);
        return apiVersion >= 3 && known ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle bundle = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        try {
            JSONArray products = products();
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (type.equals(product.getString("type")) && skus != null
                        && skus.contains(product.getString("productId"))) {
                    details.add(product.toString());
                }
            }
        } catch (IOException | JSONException e) {
            bundle.putInt("RESPONSE_CODE", RESULT_ERROR);
            return bundle;
        }
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /**
     * The PendingIntent opens BuyActivity, which takes no payment and cancels unless sPaid is set,
     * whereas the Play store shows its own purchase screen.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        try {
            if (findProduct(sku, type) == null) {
                bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return bundle;
            }
        } catch (IOException | JSONException e) {
            bundle.putInt("RESPONSE_CODE", RESULT_ERROR);
            return bundle;
        }
        Context context = ActivityThread.currentApplication();
        Intent intent = new Intent(context, BuyActivity.class)
                .putExtra(EXTRA_SKU, sku)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        PendingIntent buyIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", buyIntent);
        return bundle;
    }

    /**
     * continuationToken is ignored and every owned item comes back in one bundle with no
     * continuation token, and each signature is an empty string, unlike the Play store, which
     * pages long lists and signs each purchase's data.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, ?> entry : owned(ActivityThread.currentApplication(), type).getAll().entrySet()) {
            skus.add(entry.getKey());
            data.add((String) entry.getValue());
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /**
     * Answers RESULT_OK even when no owned purchase has the token, and it looks only among inapp
     * purchases, whereas the Play store answers an error code for an item that is not owned.
     */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        SharedPreferences owned = owned(ActivityThread.currentApplication(), "inapp");
        for (Map.Entry<String, ?> entry : owned.getAll().entrySet()) {
            try {
                if (new JSONObject((String) entry.getValue()).getString("purchaseToken").equals(purchaseToken)) {
                    owned.edit().remove(entry.getKey()).apply();
                }
            } catch (JSONException ignored) {
            }
        }
        return RESULT_OK;
    }

    /** Records a paid purchase as owned and returns its purchase data. */
    String addPurchase(Context context, String sku, String type, String developerPayload) throws JSONException {
        JSONObject purchase = new JSONObject()
                .put("orderId", "stub-order-" + UUID.randomUUID())
                .put("packageName", context.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", developerPayload)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("autoRenewing", false);
        owned(context, type).edit().putString(sku, purchase.toString()).apply();
        return purchase.toString();
    }

    private static SharedPreferences owned(Context context, String type) {
        return context.getSharedPreferences("stub.billing." + type, Context.MODE_PRIVATE);
    }

    private static JSONObject findProduct(String sku, String type) throws IOException, JSONException {
        JSONArray products = products();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("productId").equals(sku) && product.getString("type").equals(type)) {
                return product;
            }
        }
        return null;
    }

    private static JSONArray products() throws IOException, JSONException {
        InputStream in = StoreBillingService.class.getResourceAsStream("products.json");
        if (in == null) throw new IOException("products.json is missing");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new JSONArray(out.toString("UTF-8"));
        } finally {
            in.close();
        }
    }
}
