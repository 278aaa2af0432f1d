// Stand-in for the store's purchase screen that the billing service's buy intent opens (declared
// in the app's manifest). It takes no payment: it ends at once with RESULT_CANCELED and no
// purchase data. Only while a test has set StoreBillingService.sPaid does it return RESULT_OK
// with the purchase data of a new owned purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

public class BuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (StoreBillingService.sPaid) {
            try {
                String purchaseData = StoreBillingService.getInstance().addPurchase(this,
                        intent.getStringExtra(StoreBillingService.EXTRA_SKU),
                        intent.getStringExtra(StoreBillingService.EXTRA_TYPE),
                        intent.getStringExtra(StoreBillingService.EXTRA_DEVELOPER_PAYLOAD));
                setResult(RESULT_OK, new Intent()
                        .putExtra("RESPONSE_CODE", StoreBillingService.RESULT_OK)
                        .putExtra("INAPP_PURCHASE_DATA", purchaseData)
                        .putExtra("INAPP_DATA_SIGNATURE", ""));
            } catch (JSONException e) {
                setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", StoreBillingService.RESULT_ERROR));
            }
        } else {
            setResult(RESULT_CANCELED, new Intent()
                    .putExtra("RESPONSE_CODE", StoreBillingService.RESULT_USER_CANCELED));
        }
        finish();
    }
}
