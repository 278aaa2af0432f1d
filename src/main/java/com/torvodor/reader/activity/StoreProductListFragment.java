/*
 * Shows a store screen that lists up to three premium-pass products from Google Play in-app
 * billing, marks the one the signed-in user owns, and keeps a backend purchase record in step with
 * it. Billing setup starts in onActivityCreated, and the inventory query's listener fills the
 * adapter. That listener then checks the owned pass and asks the backend for its dates, and
 * checkPurchasedPremiumPassExpiration consumes an expired pass or keeps a valid one. A tap goes
 * through mItemClickListener to the Play purchase flow; its result comes back through
 * onActivityResult to mPurchaseFinishedListener, which saves the purchase and then fetches its
 * dates by order id. All callbacks share mGoogleIabHelper, which onDestroy sets to null, and the
 * Product attributes "purchaseState", "productStartDate" and "productExpireDate" that the click
 * handler reads.
 */
package com.torvodor.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.adapter.StoreProductListAdapter;
import com.torvodor.reader.endpoint.PurchaseSvc;
import com.torvodor.reader.endpoint.PurchaseSvcApi;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.iab.google.IabHelper;
import com.torvodor.reader.lib.iab.google.IabResult;
import com.torvodor.reader.lib.iab.google.Inventory;
import com.torvodor.reader.lib.iab.google.Purchase;
import com.torvodor.reader.lib.iab.google.SkuDetails;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.util.DateUtil;
import com.torvodor.reader.lib.widget.SpaceDividerItemDecoration;
import com.torvodor.reader.lib.widget.text.HtmlTagHandler;
import com.torvodor.reader.model.Product;
import com.torvodor.reader.model.UserPurchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * complain(), alert() and getTracker() are not declared here and are called unqualified, so they
 * are inherited through BaseFragment; the billing callbacks use complain() for errors and alert()
 * for user-facing warnings.
 */
public class StoreProductListFragment extends BaseFragment {
    private static final String TAG = StoreProductListFragment.class.getSimpleName();

    /**
     * Sent to the tracker as the current screen name on every onResume.
     */
    private static final String SCREEN_NAME = "StoreProductList";

    private View mScreenWait;
    private View mScreenMain;
    /**
     * Made visible when billing setup starts and hidden only at the end of the inventory listener.
     */
    private ProgressBar mProgressBar;
    private TextView mTextViewDescription;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Holds the Product list; items are looked up both by position (clicks) and by SKU (billing
     * and backend results), and each Product carries the ownership attributes set by the
     * callbacks.
     */
    private StoreProductListAdapter mAdapter;

    // The helper object
    private IabHelper mGoogleIabHelper;
    // (arbitrary) request code for the purchase flow
    static final int REQUEST_CODE_PURCHASE = 10001;

    // Inflates the store layout and sets up the product list.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // use Layout inflater to get container view
        View vwFragment = inflater.inflate(R.layout.fragment_store_product_list, container, false);

        // load screens
        mScreenMain = vwFragment.findViewById(R.id.screen_main);
        mScreenWait = vwFragment.findViewById(R.id.screen_wait);

        mProgressBar = (ProgressBar) vwFragment.findViewById(R.id.progressBar);
        // Raises the progress bar above its sibling views so the list does not cover it while
        // billing loads.
        mProgressBar.bringToFront();

        mTextViewDescription = (TextView) vwFragment.findViewById(R.id.textViewDescription);
        // The HtmlTagHandler is given to Html.fromHtml, which calls it for any tag it does not
        // handle itself in the description string.
        mTextViewDescription.setText(Html.fromHtml(getString(R.string.text_store_description), null, new HtmlTagHandler()));

        // setup recycler view
        mRecyclerView = (RecyclerView) vwFragment.findViewById(R.id.recyclerViewProductList);
        mRecyclerView.addItemDecoration(new SpaceDividerItemDecoration(20));
        // Tells RecyclerView that item changes never resize the view itself, so
        // notifyDataSetChanged calls below do not trigger a full relayout of the parent.
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager for the recycler view
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // set the product adapter for the recycler view
        mAdapter = new StoreProductListAdapter(getActivity().getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);

        // The listener field is initialised when the fragment is constructed, so it is already
        // non-null here.
        mAdapter.setOnItemClickListener(mItemClickListener);

        return vwFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialize the Google In-App Billing helper
        initGoogleInAppBillingHelper();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "*** onResume()");

        // Reported on every resume, not only on first display, so each return to the store counts
        // as a screen view.
        getTracker().setCurrentScreen(getActivity(), SCREEN_NAME, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying In-App Billing helper.");
        // Disposal errors are logged and swallowed so onDestroy always finishes; the field is then
        // cleared so any pending setup, query, consume or purchase callback sees null and returns.
        if (mGoogleIabHelper != null) {
            // NOTE: if we encounter an exception here, we must log and move on
            try {
                mGoogleIabHelper.disposeWhenFinished();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            mGoogleIabHelper = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "*** onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // After disposal the result is dropped entirely and is not passed to the superclass
        // either.
        if (mGoogleIabHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mGoogleIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so pass it to the superclass
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

//////  Helper functions  //////

    // Used when setting up Google In-App Billing
    void initGoogleInAppBillingHelper() {
        // Stays visible until mGoogleIabGotInventoryListener finishes.
        mProgressBar.setVisibility(View.VISIBLE);

        Log.d(TAG, "Google IAB: Creating IAB helper.");

        mGoogleIabHelper = new IabHelper(getActivity().getApplication(), "YOUR_GOOGLE_PLAY_LICENSE_KEY");

        // enable debug logging
        mGoogleIabHelper.enableDebugLogging(true);

        Log.d(TAG, "Google IAB: Starting setup.");
        // Setup binds to the billing service asynchronously; the listener runs once, after binding
        // succeeds or fails.
        mGoogleIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Google IAB: Setup finished.");
                // On failure the inventory query is never issued, so the product list stays empty.
                if (!result.isSuccess()) {
                    // Setup failed; report the problem.
                    complain(TAG, "Google IAB: Problem setting up in-app billing: " + result);
                    return;
                }

                // Check for service disposed before IAB setup is completed
                if (mGoogleIabHelper == null) return;
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Google IAB: Setup successful. Querying inventory.");
                try {
                    // true asks for SKU details as well as owned purchases, so getSkuDetails can
                    // return titles and prices; the three SKUs are queried as in-app items and
                    // null means no subscription SKUs.
                    mGoogleIabHelper.queryInventoryAsync(true, getAvailableSkuList(), null, mGoogleIabGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain(TAG, "Google IAB: Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    // This is the listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGoogleIabGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Google IAB: Query inventory finished.");

            // Check for service disposed after IAB setup is completed
            if (mGoogleIabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain(TAG, "Google IAB: Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Google IAB: Query inventory was successful.");

            // Add available items to make it purchasable
            SkuDetails skuBasic = inventory.getSkuDetails("sku_google_premium_030");
            SkuDetails skuStandard = inventory.getSkuDetails("sku_google_premium_090");
            SkuDetails skuPremium = inventory.getSkuDetails("sku_google_premium_365");

            List<Product> products = new ArrayList<Product>();

            if (skuBasic != null) {
                products.add(toProduct(skuBasic));
            }
            if (skuStandard != null) {
                products.add(toProduct(skuStandard));
            }
            if (skuPremium != null) {
                products.add(toProduct(skuPremium));
            }

            // The dataset is replaced before ownership is checked, because marking a product owned
            // goes through mAdapter.getItem(sku), which can only find items already in the list.
            mAdapter.setDataset(products);

            // Update all owned products if the user is signed in
            Context context = getActivity().getApplicationContext();

            UserSessionManager sessionMgr = UserSessionManager.getInstance(context);
            UserSession session = sessionMgr.getSession();
            // When there is no user, or the session is not signed in, the whole ownership check is
            // skipped and only the progress bar is hidden.
            User user = session.getUser(context);
            if (user != null) {
                if (session.isSignedIn()) {
                    // Check for items we own; each purchase goes through verifyDeveloperPayload().
                    List<Purchase> purchases = new ArrayList<Purchase>();
                    List<String> orderIdList = new ArrayList<String>();

                    // Only one pass is handled: the else-if chain takes the first verified
                    // purchase in the order 030, 090, 365. For example, if the inventory holds
                    // both 090 and 365, only 090 is saved, marked and sent for expiration
                    // checking.
                    Purchase premiumPass30Purchase = inventory.getPurchase("sku_google_premium_030");
                    Purchase premiumPass90Purchase = inventory.getPurchase("sku_google_premium_090");
                    Purchase premiumPass365Purchase = inventory.getPurchase("sku_google_premium_365");
                    if (premiumPass30Purchase != null && verifyDeveloperPayload(premiumPass30Purchase)) {
                        Log.d(TAG, "Google IAB: We have SKU = " + premiumPass30Purchase.getSku());

                        // State 0 is the only value treated as owned; only then is the order id
                        // collected for the backend expiration check.
                        if (premiumPass30Purchase.getPurchaseState() == 0) {
                            purchases.add(premiumPass30Purchase);
                            orderIdList.add(premiumPass30Purchase.getOrderId());

                            // Mark the listed item "sku_google_premium_030" as purchased
                            Product product = mAdapter.getItem(premiumPass30Purchase.getSku());
                            if (product != null) {
                                // This attribute is what mItemClickListener reads to refuse buying
                                // the same product again.
                                product.setAttribute("purchaseState", premiumPass30Purchase.getPurchaseState());
                                mAdapter.notifyDataSetChanged();
                            }

                        } else {
                            // The purchase has been canceled or refunded.
                            session.clearOwnedProduct(context);
                        }

                        // The record is saved whatever the purchase state, with false so no
                        // follow-up fetch by order id is made; toUserPurchaseObject builds a fresh
                        // Product from the SKU details here.
                        UserPurchase userPurchase = toUserPurchaseObject(session.getUser(context), premiumPass30Purchase, skuBasic);
                        saveOrUpdatePurchase(userPurchase, false);

                    } else if (premiumPass90Purchase != null && verifyDeveloperPayload(premiumPass90Purchase)) {
                        Log.d(TAG, "Google IAB: We have SKU = " + premiumPass90Purchase.getSku());

                        if (premiumPass90Purchase.getPurchaseState() == 0) {
                            purchases.add(premiumPass90Purchase);
                            orderIdList.add(premiumPass90Purchase.getOrderId());

                            // Mark the listed item "sku_google_premium_090" as purchased
                            Product product = mAdapter.getItem(premiumPass90Purchase.getSku());
                            if (product != null) {
                                product.setAttribute("purchaseState", premiumPass90Purchase.getPurchaseState());
                                mAdapter.notifyDataSetChanged();
                            }

                        } else {
                            // The purchase has been canceled or refunded.
                            session.clearOwnedProduct(context);
                        }

                        UserPurchase userPurchase = toUserPurchaseObject(session.getUser(context), premiumPass90Purchase, skuStandard);
                        saveOrUpdatePurchase(userPurchase, false);

                    } else if (premiumPass365Purchase != null && verifyDeveloperPayload(premiumPass365Purchase)) {
                        Log.d(TAG, "Google IAB: We have SKU = " + premiumPass365Purchase.getSku());

                        if (premiumPass365Purchase.getPurchaseState() == 0) {
                            purchases.add(premiumPass365Purchase);
                            orderIdList.add(premiumPass365Purchase.getOrderId());

                            // Mark the listed item "sku_google_premium_365" as purchased
                            Product product = mAdapter.getItem(premiumPass365Purchase.getSku());
                            if (product != null) {
                                product.setAttribute("purchaseState", premiumPass365Purchase.getPurchaseState());
                                mAdapter.notifyDataSetChanged();
                            }

                        } else {
                            // The purchase has been canceled or refunded.
                            session.clearOwnedProduct(context);
                        }

                        UserPurchase userPurchase = toUserPurchaseObject(session.getUser(context), premiumPass365Purchase, skuPremium);
                        saveOrUpdatePurchase(userPurchase, false);
                    }

                    // An empty list means no owned pass in state 0 was found, including the case
                    // where one was found but had another state, so the locally stored owned
                    // product is cleared.
                    if (orderIdList.size() == 0) {
                        session.clearOwnedProduct(context);
                    } else {
                        // Find the first available owned purchase by orderId,
                        // then check the purchased premium pass expiration date and allow use it if it is still valid,
                        // otherwise, consume the purchase so that the user can buy a new one.
                        checkPurchasedPremiumPassExpiration(orderIdList, purchases);
                    }

                    // Reached only in the signed-in branch; the other paths skip it.
                    setWaitScreen(false);
                    Log.d(TAG, "Google IAB: Initial inventory query finished.");
                }
            }

            // Reached after every successful query, whether or not a user was signed in.
            mProgressBar.setVisibility(View.GONE);
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Google IAB: Consumption finished. Purchase: " + purchase + ", result: " + result);

            // Check for service disposal before IAB setup is completed
            if (mGoogleIabHelper == null) return;

            // A successful consume only logs here; the caller has already cleared the session's
            // owned product and the list item's attributes without waiting for this result.
            if (result.isSuccess()) {
                Log.d(TAG, "Google IAB: Consumption successful. Provisioning.");

            } else {
                complain(TAG, "Google IAB: Error while consuming: " + result);
            }

            // Called for both outcomes so the wait state ends once the consume flow ends.
            setWaitScreen(false);
            Log.d(TAG, "Google IAB: End consumption flow.");
        }
    };

    /**
     * Returns a new list on each call holding the three in-app SKUs, which are also the keys read
     * from the inventory in the listener.
     */
    private static List<String> getAvailableSkuList() {
        List<String> availSkuList = new ArrayList<String>();
        availSkuList.add("sku_google_premium_030");
        availSkuList.add("sku_google_premium_090");
        availSkuList.add("sku_google_premium_365");

        return availSkuList;
    }

    /** Verifies the developer payload of a purchase; every purchase is currently accepted. */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        return true;
    }

    /**
     * Copies the store listing fields into a Product with no ownership attributes; null input
     * gives null. Price micros is the price times one million, e.g. a price of 2.99 gives 2990000.
     */
    private static Product toProduct(SkuDetails skuDetails) {
        if (skuDetails == null) {
            return null;
        }

        Product product = new Product();
        product.setSku(skuDetails.getSku());
        product.setType(skuDetails.getType());
        product.setTitle(skuDetails.getTitle());
        product.setDescription(skuDetails.getDescription());
        product.setPriceText(skuDetails.getPrice());
        product.setPriceAmountMicros(skuDetails.getPriceAmountMicros());
        product.setPriceCurrencyCode(skuDetails.getPriceCurrencyCode());

        return product;
    }

    /**
     * Builds the backend record from a Play purchase and its SKU details; a null user gives null,
     * which saveOrUpdatePurchase ignores. The user must have a user device, since its device id is
     * read without a null check.
     */
    private static UserPurchase toUserPurchaseObject(User user, Purchase purchase, SkuDetails productDetails) {
        if (user == null) {
            return null;
        }

        UserPurchase obj = new UserPurchase();
        obj.setOrderId(purchase.getOrderId());
        obj.setUserId(user.getId());
        obj.setUsername(user.getUsername());
        obj.setDeviceId(user.getUserDevice().getDeviceId());
        // Every record built here is tagged with the same source value, "google".
        obj.setSource("google");
        obj.setSku(purchase.getSku());
        obj.setPurchaseDate(purchase.getPurchaseTime());
        obj.setPurchaseState(purchase.getPurchaseState());
        obj.setDeveloperPayload(purchase.getDeveloperPayload());
        obj.setPurchaseToken(purchase.getToken());
        obj.setAutoRenewing(purchase.isAutoRenewing());
        // The product is built from the store listing, so it carries no purchase attributes; with
        // no details the record has no product.
        if (productDetails != null) {
            Product product = toProduct(productDetails);
            obj.setProduct(product);
        }

        return obj;
    }

    /**
     * Same mapping as the other overload, but takes the Product already shown in the adapter, as
     * found by SKU after a completed purchase; a null product leaves the record without one.
     */
    private static UserPurchase toUserPurchaseObject(User user, Purchase purchase, Product product) {
        if (user == null) {
            return null;
        }

        UserPurchase obj = new UserPurchase();
        obj.setOrderId(purchase.getOrderId());
        obj.setUserId(user.getId());
        obj.setUsername(user.getUsername());
        obj.setDeviceId(user.getUserDevice().getDeviceId());
        obj.setSource("google");
        obj.setSku(purchase.getSku());
        obj.setPurchaseDate(purchase.getPurchaseTime());
        obj.setPurchaseState(purchase.getPurchaseState());
        obj.setDeveloperPayload(purchase.getDeveloperPayload());
        obj.setPurchaseToken(purchase.getToken());
        obj.setAutoRenewing(purchase.isAutoRenewing());
        if (product != null) {
            obj.setProduct(product);
        }

        return obj;
    }

//////  Purchase list adapter callback methods  //////

    StoreProductListAdapter.OnItemClickListener mItemClickListener =  new StoreProductListAdapter.OnItemClickListener() {
        // Decides whether a tapped product may be bought and, if so, starts the Play purchase
        // flow.
        @Override public void onItemClick(View itemView, int position) {
            // Callback for product item onClick event
            Log.d(TAG, "Buy button clicked.");

            // Check if the user is already signed-in.
            Context context = getActivity().getApplicationContext();

            UserSession session;
            UserSessionManager sessionMgr = UserSessionManager.getInstance(context);
            session = sessionMgr.getSession();
            // Only a non-null session that is not signed in redirects to AuthActivity; the tap is
            // then dropped and the user must tap again after signing in.
            if (session != null && !session.isSignedIn()) {
                // Start the sign-in activity
                Intent intent = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                startActivity(intent);
                return;
            }

            // The user is signed-in. Start the purchase flow.
            Product selectedProduct = mAdapter.getItem(position);
            Product ownedProduct = mAdapter.findOwnedItem();

            // The selected product's own state is checked first. If it has a purchaseState other
            // than 0, the check of another owned product is skipped and the flow starts at once;
            // the date window applies only when the selected product has no purchaseState.
            if (selectedProduct.getAttribute("purchaseState") != null) {
                int purchaseState = ((Integer) selectedProduct.getAttribute("purchaseState")).intValue();
                if (purchaseState == 0) {
                    // The selected product has already been purchased by the user. NOTHING TO DO!!!
                    alert(TAG, getString(R.string.msg_warn_product_already_owned));
                    return;
                }
            } else if (ownedProduct != null && !selectedProduct.getSku().equals(ownedProduct.getSku()))  {
                // The user owns another product. A new one may only be bought when the owned one
                // expires within 15 days.
                Long productStartDate = (Long) ownedProduct.getAttribute("productStartDate");
                Long productExpireDate = (Long) ownedProduct.getAttribute("productExpireDate");

                // The expire date is set only from backend responses, so when it is missing there
                // is no restriction and the purchase proceeds.
                if (productExpireDate != null) {
                    DateTime currentDateTime = new DateTime();
                    DateTime productExpireDateTime = new DateTime(productExpireDate, DateTimeZone.UTC);
                    // For example, if daysBetween gives 20 the purchase is refused; if it gives
                    // 10, a toast shows the expiry date and the flow continues.
                    if (DateUtil.daysBetween(currentDateTime, productExpireDateTime) > 15) {
                        alert(TAG, getString(R.string.msg_warn_purchase_not_allowed_period));
                        return;
                    }

                    Toast.makeText(getActivity(), getString(R.string.msg_warn_purchase_allowed_period, productExpireDateTime.toLocalDate()), Toast.LENGTH_SHORT).show();
                }
            }

            // The wait state is entered before launching; it is cleared by the purchase listener
            // or, if launch fails, in the catch below.
            setWaitScreen(true);

            Log.d(TAG, "Launching purchase flow for SKU = " + selectedProduct.getSku());

            try {
                // The purchase result returns through onActivityResult with REQUEST_CODE_PURCHASE.
                // The empty string is the developer payload stored with the purchase, which
                // verifyDeveloperPayload later reads back.
                mGoogleIabHelper.launchPurchaseFlow(getActivity(), selectedProduct.getSku(), REQUEST_CODE_PURCHASE, mPurchaseFinishedListener, "");
            } catch (IabHelper.IabAsyncInProgressException e) {
                complain(TAG, "Error launching purchase flow. Another async operation in progress.");
                // No purchase callback will arrive after a failed launch, so the wait state is
                // reset here.
                setWaitScreen(false);
            }
        }
    };

//////  Product purchase callback method  //////

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Check for service disposal before IAB setup is completed
            if (mGoogleIabHelper == null) return;

            if (result.isFailure()) {
                // Response -1005 is reported with the user-cancelled alert instead of an error
                // complaint; every failure ends the wait state and stops here.
                if (result.getResponse() == -1005) {
                    alert(TAG, getString(R.string.msg_purchasing_user_cancelled));
                } else {
                    complain(TAG, "Error purchasing: " + result);
                }
                setWaitScreen(false);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain(TAG, "Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Save the purchased product information for the current signed-in user
            Context applicationContext = getActivity().getApplicationContext();
            UserSession session = UserSessionManager.getInstance(applicationContext).getSession();
            // May be null if the SKU is not listed; the record is then saved without a product.
            Product product = mAdapter.getItem(purchase.getSku());
            UserPurchase userPurchase = toUserPurchaseObject(session.getUser(applicationContext), purchase, product);
            // true makes the save callback fetch the record by order id, which fills in the start
            // and expire dates on the list item.
            saveOrUpdatePurchase(userPurchase, true);

            // Store the confirmed purchase for the same SKU
            session.saveOwnedProduct(applicationContext, userPurchase.getSku(), 1);
        }
    };

    void setWaitScreen(boolean set) {
    }

    /**
     * Returns a service endpoint only for a signed-in session, and null otherwise; every caller
     * returns early on null, so no backend call is made while signed out.
     */
    private static PurchaseSvcApi getPurchaseServiceEndpoint(Context context) {
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);

        Context applicationContext = context;
        UserSessionManager sessionMgr = UserSessionManager.getInstance(applicationContext);
        UserSession session = sessionMgr.getSession();
        if (session.isSignedIn()) {
            return PurchaseSvc.init(context, serviceUrl);
        }

        return null;
    }

    /**
     * Sends the purchase record to the backend asynchronously; null records, a missing endpoint or
     * a signed-out session end the call silently.
     */
    private void saveOrUpdatePurchase(final UserPurchase userPurchase, final boolean callbackOrderInfo) {
        if (userPurchase == null) return;

        PurchaseSvcApi apiEndpoint = getPurchaseServiceEndpoint(getActivity().getApplication());
        if (apiEndpoint == null) return;

        Context applicationContext = getActivity().getApplication();

        UserSessionManager sessionMgr = UserSessionManager.getInstance(applicationContext);
        UserSession session = sessionMgr.getSession();
        // Sign-in is checked again here because the user and device are read from the session
        // below.
        if (!session.isSignedIn()) return;

        User currentUser = session.getUser(applicationContext);
        Long userId = currentUser.getId();
        String deviceId = currentUser.getUserDevice().getDeviceId();

        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));

        // The call is identified by user id and device id along with the record; the response
        // arrives later in the callback.
        Call<String> call = apiEndpoint.saveOrUpdatePurchase(userId, deviceId, userPurchase);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    // Only new purchases ask for the follow-up fetch; inventory re-syncs pass
                    // false.
                    if (callbackOrderInfo) {
                        getPurchaseByOrderId(userPurchase.getOrderId());
                    }
                } else {
                    // Error responses are only logged; if the error body cannot be read, nothing
                    // is logged.
                    int code = response.code();
                    String message = response.message();
                    String status = code + " - " + message;

                    String errorBody = null;
                    try {
                        errorBody = response.errorBody().string();
                        Log.e(TAG, "*** RetrofitError: " + status + ": " + errorBody);
                    } catch (IOException e) {
                        // the error body could not be read
                    }
                }
            }
            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: " + "onFailure - " + t.getMessage(), t);
            }
        });
    }

    /**
     * Fetches one saved purchase by order id and copies its state and dates onto the matching list
     * item. A blank id is ignored, e.g. "  " trims to "" and returns.
     */
    private void getPurchaseByOrderId(String orderId) {
        if (orderId == null || orderId.trim().equals("")) return;

        PurchaseSvcApi apiEndpoint = getPurchaseServiceEndpoint(getActivity().getApplication());
        if (apiEndpoint == null) return;

        Context applicationContext = getActivity().getApplication();

        UserSessionManager sessionMgr = UserSessionManager.getInstance(applicationContext);
        UserSession session = sessionMgr.getSession();
        if (!session.isSignedIn()) return;

        User currentUser = session.getUser(applicationContext);
        Long userId = currentUser.getId();
        String deviceId = currentUser.getUserDevice().getDeviceId();

        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));

        Call<UserPurchase> call = apiEndpoint.findPurchaseByOrderId(userId, deviceId, orderId);
        call.enqueue(new Callback<UserPurchase>() {
            @Override
            public void onResponse(Response<UserPurchase> response) {
                if (response.isSuccess()) {
                    // Get the purchase object for the order id
                    UserPurchase userPurchase = response.body();
                    if (userPurchase == null) {
                        return;
                    }

                    // Update the selected product list
                    Product product = mAdapter.getItem(userPurchase.getSku());
                    if (product != null) {
                        // These three attributes feed the click handler's already-owned check and
                        // its 15-day window.
                        product.setAttribute("purchaseState", userPurchase.getPurchaseState());
                        product.setAttribute("productStartDate", userPurchase.getProductStartDate());
                        product.setAttribute("productExpireDate", userPurchase.getProductExpireDate());

                        mAdapter.notifyDataSetChanged();
                    }

                } else {
                    int code = response.code();
                    String message = response.message();
                    String status = code + " - " + message;

                    String errorBody = null;
                    try {
                        errorBody = response.errorBody().string();
                        Log.e(TAG, "*** RetrofitError: " + status + ": " + errorBody);
                    } catch (IOException e) {
                        // the error body could not be read
                    }

                    // Show toast to the user
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the purchased information: " + status, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: " + "onFailure - " + t.getMessage(), t);

                // Show toast to the user
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the purchased information.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Asks the backend for the records of the given Play order ids and, for each record in state
     * 0, consumes the pass if it has expired or marks it owned if it is still valid.
     */
    private void checkPurchasedPremiumPassExpiration(List<String> currentOrderIdList, final List<Purchase> currentPurchases) {
        if (currentOrderIdList == null || currentOrderIdList.size() == 0) return;

        PurchaseSvcApi apiEndpoint = getPurchaseServiceEndpoint(getActivity().getApplication());
        if (apiEndpoint == null) return;

        Context applicationContext = getActivity().getApplication();

        UserSessionManager sessionMgr = UserSessionManager.getInstance(applicationContext);
        UserSession session = sessionMgr.getSession();
        if (!session.isSignedIn()) return;

        User currentUser = session.getUser(applicationContext);
        Long userId = currentUser.getId();
        String deviceId = currentUser.getUserDevice().getDeviceId();

        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));

        // One request covers all order ids; records for other states are returned but ignored
        // below.
        Call<List<UserPurchase>> call = apiEndpoint.findPurchaseListByOrderIds(userId, deviceId, currentOrderIdList);
        call.enqueue(new Callback<List<UserPurchase>>() {
            @Override
            public void onResponse(Response<List<UserPurchase>> response) {
                if (response.isSuccess()) {
                    List<UserPurchase> purchases = response.body();

                    // Consume expired premium passes and keep the ones that are still valid as owned.
                    for (UserPurchase purchase : purchases) {
                        // The current time is read in UTC for each record so it is compared in the
                        // same zone as the expire date.
                        DateTime currentDateTime = DateUtil.getUTCDateTime();
                        DateTime productExpireDateTime = new DateTime(purchase.getProductExpireDate(), DateTimeZone.UTC);
                        // A remainDays of 0 still counts as valid; only a negative value leads to
                        // consumption.
                        int remainDays = DateUtil.daysBetween(currentDateTime, productExpireDateTime);
                        Log.d(TAG, "*** checkExpiration: SKU = " + purchase.getSku() + "(orderId = " + purchase.getOrderId() + "): "
                                + "currentDate = " + currentDateTime + ", expireDate = " + productExpireDateTime
                                + "--> remainDays = " + remainDays);

                        // Records whose state is not 0 match neither branch and are left
                        // unchanged.
                        if (remainDays < 0 && purchase.getPurchaseState() == 0) {
                            // Consume the expired premium pass matching the google order id
                            // in order to allow the user to purchase a new one
                            for (Purchase currentPurchase: currentPurchases) {
                                if (purchase.getOrderId().equals(currentPurchase.getOrderId())) {
                                    if (currentPurchase != null && verifyDeveloperPayload(currentPurchase)) {
                                        Log.d(TAG, "Google IAB: We have SKU = " + currentPurchase.getSku() + " Consuming it.");
                                        try {
                                            // Consumption finishes in mConsumeFinishedListener,
                                            // but the session and list item below are cleared
                                            // without waiting for it.
                                            mGoogleIabHelper.consumeAsync(currentPurchase, mConsumeFinishedListener);
                                        } catch (IabHelper.IabAsyncInProgressException e) {
                                            complain(TAG, "Google IAB: Error consuming " + currentPurchase.getSku() + " Another async operation in progress.");
                                        }
                                    }

                                    // The owned product is cleared in the session only while the
                                    // fragment is attached.
                                    if (getActivity() != null) {
                                        UserSessionManager.getInstance(getActivity().getApplication()).getSession()
                                                .clearOwnedProduct(getActivity().getApplication());
                                    }

                                    Product product = mAdapter.getItem(purchase.getSku());
                                    if (product != null) {
                                        // Removing the attributes makes the item buyable again and
                                        // drops it as the owned product for the click handler.
                                        product.removeAttributes();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    // Each order id matches at most one Play purchase, so the
                                    // search stops at the first match.
                                    break;
                                }
                            }

                        } else if (remainDays >= 0 && purchase.getPurchaseState() == 0) {
                            // The premium pass has not expired yet.
                            if (getActivity() != null) {
                                // Keeps the still-valid pass recorded as owned in the session
                                // while the fragment is attached.
                                UserSessionManager.getInstance(getActivity().getApplication()).getSession()
                                        .saveOwnedProduct(getActivity().getApplication(), purchase.getSku(), 1);
                            }

                            Product product = mAdapter.getItem(purchase.getSku());
                            if (product != null) {
                                Log.d(TAG, "*** Update owned product list item: SKU = " + purchase.getSku());

                                // Copies the backend state and dates so the click handler can
                                // refuse a repeat purchase and apply the expiry window.
                                product.setAttribute("purchaseState", purchase.getPurchaseState());
                                product.setAttribute("productStartDate", purchase.getProductStartDate());
                                product.setAttribute("productExpireDate", purchase.getProductExpireDate());

                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                } else {
                    // Errors are logged and shown as a toast; no ownership state is changed on a
                    // failed check.
                    int code = response.code();
                    String message = response.message();
                    String status = code + " - " + message;

                    String errorBody = null;
                    try {
                        errorBody = response.errorBody().string();
                        Log.e(TAG, "*** RetrofitError: " + status + ": " + errorBody);
                    } catch (IOException e) {
                        // the error body could not be read
                    }

                    // Show toast to the user
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the purchased information: " + status, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: " + "onFailure - " + t.getMessage(), t);

                // Show toast to the user
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the purchased information.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
