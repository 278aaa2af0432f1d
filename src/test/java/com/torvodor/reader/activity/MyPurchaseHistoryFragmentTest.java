/*
 * Records purchases directly at the server through PurchaseSvc and checks that the app lists them.
 * The store's purchase history must list them newest first, with their names and prices. My
 * profile must list them too, and empty that list after sign-out without a restart. Each purchase
 * gets a random order id and a date some days in the past.
 */
package com.torvodor.reader.activity;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.StartApp;
import com.torvodor.reader.Users;
import com.torvodor.reader.endpoint.PurchaseSvc;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.model.UserPurchase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The purchase history lists the user's purchases that the server holds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MyPurchaseHistoryFragmentTest {

    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theStoresHistoryTabListsTheServersPurchasesNewestFirst() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        Users.signIn(context);
        // The 365-day pass is dated 1 day ago and the 30-day pass 10 days ago, so the 365-day pass
        // is newer and must come first below.
        savePurchase("sku_google_premium_030", 10);
        savePurchase("sku_google_premium_365", 1);
        final StoreActivity store = StoreActivityTest.openStoreFromBrowse(main);

        store.findViewById(R.id.radioButtonPurchaseHistory).performClick();

        // Waits on the date views, one per row, before the names and prices are compared.
        Calls.until("the purchases listed", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return StoreActivityTest.shown(store, R.id.textViewPurchaseDate).size() == 2;
            }
        });
        assertEquals(Arrays.asList("All transcripts and translations for a year.",
                "All transcripts and translations for 30 days."), StoreActivityTest.shown(store, R.id.textViewProductName));
        assertEquals(Arrays.asList("$19.99", "$2.99"), StoreActivityTest.shown(store, R.id.textViewSalePrice));
    }

    @Test
    public void myProfileListsThePurchasesAndDropsThemOnSignOut() throws Exception {
        ActivityController<MainActivity> app = MyProfileFragmentTest.openMyProfile();
        final MainActivity main = app.get();
        Users.signIn(context);
        Calls.settle();

        // A pass bought in the store, which covers the app until the user comes back.
        app.pause().stop();
        // The purchase is recorded while the activity is stopped; the list is expected to pick it
        // up after the restart below.
        savePurchase("sku_google_premium_090", 2);
        app.restart().resume();
        Calls.until("the purchase listed", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return StoreActivityTest.shown(main, R.id.textViewPurchaseDate).size() == 1;
            }
        });
        // Sign-out happens while the activity is still running, so the rows must disappear without
        // a restart.
        UserSessionManager.getInstance(context).signOut(context, true);

        Calls.until("the purchase dropped", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return StoreActivityTest.shown(main, R.id.textViewPurchaseDate).isEmpty();
            }
        });
        // This is checked after the dates are gone, so no product name may remain either.
        assertTrue(StoreActivityTest.shown(main, R.id.textViewProductName).isEmpty());
    }

    /** The signed-in user's purchase of this pass, made some days ago, recorded at the server. */
    private void savePurchase(String sku, int daysAgo) throws Exception {
        // Reads the user from the current session, so this must be called after Users.signIn.
        User user = UserSessionManager.getInstance(context).getSession().getUser(context);
        UserPurchase purchase = new UserPurchase();
        // A random order id gives each call its own order, so it never matches a purchase that was
        // saved before.
        purchase.setOrderId("order-" + UUID.randomUUID());
        purchase.setSource("google");
        purchase.setSku(sku);
        // For example, daysAgo 10 gives the current time minus 864,000,000 ms.
        purchase.setPurchaseDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo));
        purchase.setPurchaseState(0);
        // The user's device id goes with the request, and the call passes only on a successful
        // response.
        assertTrue(await(PurchaseSvc.init(context, AndroidUtil.getSecuredServiceUrl(context))
                .saveOrUpdatePurchase(user.getId(), user.getUserDevice().getDeviceId(), purchase)).response.isSuccess());
    }
}
