/*
 * Wraps the store's in-app billing service for one application context. startSetup binds the
 * service and checks version 3 support, and only after its listener reports success may
 * launchPurchaseFlow, queryInventoryAsync or consumeAsync be called. Each of these claims the
 * single async slot through flagStartAsync and releases it through flagEndAsync. The release
 * happens on an early failure, in handleActivityResult, or in a main-thread runnable posted when a
 * worker thread finishes. The setup, disposed and async flags are shared between these paths, and
 * a dispose requested while an operation runs is postponed until the slot is released.
 */
package com.torvodor.reader.lib.iab.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3). Setup binds the service; inventory
 * queries and consumption run on a background thread, and every listener is called on the main
 * thread. Only one async operation runs at a time.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own failure codes are negative, starting at -1001, which keeps them apart from
     * the store codes 0 and 3 defined above when both appear in an IabResult.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;

    private final Context mContext;
    /**
     * The worker threads post their results through this main-looper handler, so flagEndAsync and
     * the listeners run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected runs, and set back to null on disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Set by disposeWhenFinished while an operation is running; flagEndAsync then performs the
     * dispose itself.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * Read and written under this object's monitor in flagStartAsync, flagEndAsync and
     * disposeWhenFinished. mAsyncOperation only names the running operation for the busy message.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    // Pending purchase flow, finished by handleActivityResult
    private int mRequestCode;
    /**
     * Used to build the Purchase when the flow returns; launchPurchaseFlow always sets it to
     * inapp.
     */
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown when a second async operation is started while one is running; the call is not
     * queued, and the first operation keeps running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * base64PublicKey is the app's licence key from the store console. Purchase signatures are not
     * checked against it; the caller verifies purchases (verifyDeveloperPayload).
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no reference to the activity
        // that created it. The key argument is not stored.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Throws once an earlier setup has succeeded; mSetupDone is set only in
        // onServiceConnected, after the support check passes.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the service reference is cleared here; the setup flag and the connection
                // object are left as they are.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // not called for it.
                if (mDisposed) return;
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // Support is checked for in-app items only; subscription support is not
                    // checked during setup.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response,
                                "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // The flag is set before the success callback, so the listener can start
                // operations from inside it.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        // The action plus setPackage limits the binding to the store app's package. When
        // bindService returns false no connection callback will follow, so the listener is told at
        // once.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Clearing the connection keeps dispose from unbinding a service that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Disposes now, or after the async operation in progress ends. The helper can't be used
     * afterwards.
     */
    public synchronized void disposeWhenFinished() {
        // This check runs under the same lock as flagStartAsync and flagEndAsync, so an operation
        // cannot end between the check and the setting of the deferred flag.
        if (mAsyncInProgress) {
            logDebug("Will dispose after async operation finishes.");
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * The method takes no lock of its own; it runs under the lock when called from
     * disposeWhenFinished or flagEndAsync.
     */
    private void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        // mDisposed makes a late connection callback and the posted results of any worker thread
        // still running do nothing.
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Opens the store's buy screen for an in-app product. The result comes back through the
     * activity's onActivityResult, which must pass it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Setup is checked before the slot is claimed, so an IllegalStateException leaves the
        // async flag alone. From the next line on, every path that does not open the buy screen
        // must call flagEndAsync itself.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData is passed as the last argument of getBuyIntent, the developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }

            // The request code, listener and item type are stored before the activity starts,
            // because handleActivityResult matches the returning result against them. The async
            // slot stays claimed until that result arrives.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = ITEM_TYPE_INAPP;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "SendIntentException while launching purchase flow for sku " + sku, e);
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException while launching purchase flow for sku " + sku, e);
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Finishes a purchase flow. Returns false when the result is not the purchase flow's, so the
     * caller handles it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one that arrives when no purchase is pending, is
        // left to the caller. Because the listener is cleared right after, a repeated result for
        // the same code returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        // Cancellation is checked before the data, so a cancelled flow is reported as cancelled
        // even when it returns no intent.
        if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                    "Null data in IAB result"), null);
            return true;
        }

        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // RESULT_OK with store code 0 and both strings present yields a Purchase. RESULT_OK with
        // any other store code, say 5, passes that code on as the response. A result code other
        // than OK or CANCELED yields -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                // Malformed JSON is reported as a bad response. The signature is stored but not
                // checked here.
                Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                logDebug("Purchase successful: " + purchase.getSku());
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse purchase data.", e);
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Lists the owned purchases and, with querySkuDetails, the details of the owned SKUs and of
     * the given ones. Subscriptions are queried only when moreSubsSkus is given.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Each call starts a new thread, and the remote service calls run synchronously on it, not
        // on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result starts as success and is replaced only if queryInventory throws, in
                // which case inv stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The slot is released before the listener runs, so the listener may start
                        // the next operation. If a dispose was deferred, flagEndAsync disposes
                        // here and the listener is then skipped.
                        flagEndAsync();
                        if (!mDisposed) {
                            listener.onQueryInventoryFinished(finalResult, finalInv);
                        }
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Consuming sends the purchase token from the store's JSON; when the JSON has
                    // no token, optString makes it an empty string.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Successful consume of sku " + purchase.getSku());
                    } else {
                        result = new IabResult(response, "Error consuming sku " + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        if (!mDisposed) {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Owned purchases of a type are queried before that type's details, because querySkuDetails
     * asks for every owned SKU of the type plus the extra ones. Remote and JSON failures are
     * wrapped in an IabException carrying the helper's code, while an IabException built from a
     * store code passes through unchanged.
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
            List<String> moreSubsSkus) throws IabException {
        Inventory inv = new Inventory();
        try {
            queryPurchases(inv, ITEM_TYPE_INAPP);
            if (querySkuDetails) {
                querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
            }
            // A null moreSubsSkus skips subscriptions entirely, while an empty list still queries
            // owned subscriptions and their details.
            if (moreSubsSkus != null) {
                queryPurchases(inv, ITEM_TYPE_SUBS);
                if (querySkuDetails) {
                    querySkuDetails(ITEM_TYPE_SUBS, inv, moreSubsSkus);
                }
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inv;
    }

    private void queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException, IabException {
        String continueToken = null;
        // Pages through the owned items. The first call passes a null token and each later call
        // passes the previous page's continuation token; the loop stops when that token is missing
        // or empty.
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchaseDataList == null || signatureList == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            // Entries are paired by index, so the i-th signature goes with the i-th purchase.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                Purchase purchase = new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i));
                logDebug("Owned sku: " + purchase.getSku());
                // The inventory keys purchases by SKU, so a later entry for the same SKU replaces
                // an earlier one.
                inv.addPurchase(purchase);
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
    }

    private void querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException, IabException {
        // Duplicates are dropped. For example, owned [a, b] with extra [b, c] asks the store for
        // [a, b, c].
        ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // With no owned SKUs and no extra ones, the service is not called and no details are
        // added.
        if (skuList.isEmpty()) return;

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        int response = getResponseCode(skuDetails);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error querying sku details.");
        }
        ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
        if (details == null) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with no DETAILS_LIST.");
        }
        for (String json : details) {
            inv.addSkuDetails(new SkuDetails(itemType, json));
        }
    }

    // The store sends RESPONSE_CODE as an int or a long; a missing code means OK.
    private static int getResponseCode(Bundle b) {
        // A null bundle counts as OK as well. A Long 3 becomes int 3, and any other value type
        // throws an unchecked RuntimeException.
        Object o = b != null ? b.get("RESPONSE_CODE") : null;
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return ((Integer) o).intValue();
        if (o instanceof Long) return (int) ((Long) o).longValue();
        throw new RuntimeException("Unexpected type for RESPONSE_CODE: " + o.getClass().getName());
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Claims the single slot under the object lock. A second caller sees the flag and gets an
     * exception that names the operation already running.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
        // A dispose requested during an operation happens here, on whichever thread ends that
        // operation.
        if (mDisposeAfterAsync) {
            dispose();
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
