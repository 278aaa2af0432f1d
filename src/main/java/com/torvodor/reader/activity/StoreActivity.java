/*
 * Shows a two-tab store screen in which a radio group swaps the content frame between a product
 * list fragment and a purchase history fragment. onCreate wires the radio listener and shows the
 * product list first. Each check change builds a fresh fragment and replaces the frame's content
 * under that tab's tag. Activity results are forwarded only to a fragment found under the product
 * list tag; if none is found, the result is dropped.
 */
package com.torvodor.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.activity.BaseActivity;
import com.torvodor.reader.lib.activity.BaseFragment;

public class StoreActivity extends BaseActivity {

    /**
     * These strings serve both as fragment manager tags and as the keys updateContentFrame maps to
     * a fragment class.
     */
    public static final String TAG_FRAGMENT_STORE_PRODUCT = "StoreProductListFragment";
    public static final String TAG_FRAGMENT_MY_PURCHASE_HISTORY = "MyPurchaseHistoryFragment";

    private RadioGroup mRadioGroup;
    private RadioButton mRadioStoreProduct;
    private RadioButton mRadioPurchaseHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.show();
        }

        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        mRadioStoreProduct = (RadioButton) findViewById(R.id.radioButtonStoreProduct);
        mRadioPurchaseHistory = (RadioButton) findViewById(R.id.radioButtonPurchaseHistory);

        mRadioGroup.setOnCheckedChangeListener(mRadioCheckedListener);

        // Runs on every onCreate, including recreation, so a new product list replaces any
        // fragment the manager restored.
        updateContentFrame(TAG_FRAGMENT_STORE_PRODUCT);
    }

    RadioGroup.OnCheckedChangeListener mRadioCheckedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int id) {
            // Falls back to the product list when the id matches neither button, for example -1
            // when the group is cleared.
            String tag = TAG_FRAGMENT_STORE_PRODUCT;
            if (id == mRadioStoreProduct.getId()) {
                tag = TAG_FRAGMENT_STORE_PRODUCT;
            } else if (id == mRadioPurchaseHistory.getId()) {
                tag = TAG_FRAGMENT_MY_PURCHASE_HISTORY;
            }

            updateContentFrame(tag);
        }
    };

    private void updateContentFrame(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        BaseFragment fragment = null;
        if (tag.equals(TAG_FRAGMENT_STORE_PRODUCT)) {
            // A new instance is built on every switch, so returning to a tab does not keep the
            // earlier fragment's state.
            fragment = new StoreProductListFragment();
        } else if (tag.equals(TAG_FRAGMENT_MY_PURCHASE_HISTORY)) {
            fragment = new MyPurchaseHistoryFragment();
        }

        FragmentTransaction ft = fm.beginTransaction();
        // replace removes whatever is in content_frame, so the frame holds one fragment at a time,
        // and the tag is what findFragmentByTag looks up.
        ft.replace(R.id.content_frame, fragment, tag).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so all menu items count as handled; only the home item does
        // anything, by finishing.
        super.onOptionsItemSelected(item);

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the product list fragment receives results, looked up by the same tag that
        // updateContentFrame used.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_STORE_PRODUCT);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
