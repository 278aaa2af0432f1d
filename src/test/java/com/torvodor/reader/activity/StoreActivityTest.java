/*
 * Tests StoreActivity, opened from Browse, My Page or My Profile, listing the three premium passes
 * and buying one. Each opener triggers the menu item or button, then openStore builds the
 * StoreActivity from the intent that was started and waits for its three rows. buy taps a row,
 * builds BuyActivity from the saved intent of the store's PendingIntent, and feeds BuyActivity's
 * result back into the store's onActivityResult. setPaid flips a static switch in
 * StoreBillingService that decides whether the purchase goes through. The @After method resets
 * that switch and the Joda clock, because both outlive a test.
 */
package com.torvodor.reader.activity;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BuyActivity;
import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.StartApp;
import com.torvodor.reader.Users;
import com.torvodor.reader.endpoint.PurchaseSvc;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.model.UserPurchase;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The store, opened from the app's menus, lists the premium passes and buys one through the
 * billing stand-in. A tall phone screen, so that the three passes show at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StoreActivityTest {

    /**
     * Wraps each test with the Sessions.signedOut() rule; any test that needs an account signs in
     * by itself.
     */
    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read once per test in setUp, which JUnit runs inside the rule. The assertions read the owned
     * SKU and premium level through this object's getters.
     */
    private UserSession session;

    @Before
    public void setUp() throws Exception {
        session = UserSessionManager.getInstance(context).getSession();
    }

    @After
    public void resetPaidAndClock() throws Exception {
        // The paid switch is static and the clock offset is global, so both are reset to keep them
        // from leaking into the next test.
        setPaid(false);
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void theStoreListsTheThreePassesWithTheStoresPrices() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();

        StoreActivity store = openStoreFromBrowse(main);

        // The three passes appear in row order, so row 0 is 30 days, row 1 is 90 days and row 2 is
        // 365 days.
        assertEquals(Arrays.asList("$2.99", "$6.99", "$19.99"), shown(store, R.id.textViewSalePrice));
        assertEquals(Arrays.asList("30 days", "90 days", "365 days"), shown(store, R.id.textViewLabel));
    }

    @Test
    public void aSignedOutUserIsAskedToSignInBeforeBuying() throws Exception {
        StoreActivity store = openStoreFromBrowse((MainActivity) StartApp.launch());

        RecyclerView list = (RecyclerView) store.findViewById(R.id.recyclerViewProductList);
        // Tapping a pass while signed out sends the user to AuthActivity, and no billing
        // IntentSender is started.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertEquals(AuthActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(store).getLastIntentSenderRequest());
    }

    @Test
    public void anUnpaidPurchaseLeavesTheUserWithoutPremium() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch();
        Users.signIn(context);
        StoreActivity store = openStoreFromMyPage(main);

        // setPaid(true) is not called here, so the purchase comes back unpaid and the store shows
        // the user-cancelled message.
        buy(store, 0);

        assertEquals(context.getString(R.string.msg_purchasing_user_cancelled), dialogMessage());
        assertNull(session.getOwnedProductSku(context));
        // -1 is the premium level of a user with no pass.
        assertEquals(-1, session.getPremiumLevel(context));
        assertTrue(shown(store, R.id.textViewOwnedInfo).isEmpty());
        // Nothing is saved at the server for an unpaid purchase.
        assertTrue(history().isEmpty());
    }

    @Test
    public void aPaidPurchaseIsSavedToTheServerAndMakesTheUserPremium() throws Exception {
        // Row 1 is the 90-day pass, so the SKU ends in 090 and the premium level becomes 1.
        StoreActivity store = buyPaidPass(1);

        List<UserPurchase> saved = history();
        assertEquals(1, saved.size());
        assertEquals("sku_google_premium_090", saved.get(0).getSku());
        assertEquals("sku_google_premium_090", session.getOwnedProductSku(context));
        assertEquals(1, session.getPremiumLevel(context));
        // the server's validity window, 90 days from the purchase
        assertEquals(Long.valueOf(saved.get(0).getPurchaseDate() + TimeUnit.DAYS.toMillis(90)),
                saved.get(0).getProductExpireDate());
        // The owned-pass text shows a validity range joined by " ~ ".
        assertTrue(shown(store, R.id.textViewOwnedInfo).get(0).contains(" ~ "));
    }

    @Test
    public void theOwnedPassIsKeptWhenTheStoreOpensAgain() throws Exception {
        StoreActivity store = buyPaidPass(0);
        store.finish();
        // as after the app's data is cleared: the store and the server still hold the pass
        session.clearOwnedProduct(context);

        // On a fresh launch, the store opened from My Profile reads the pass back, restoring the
        // session's SKU and showing the pass's validity again.
        final StoreActivity again = openStoreFromMyProfile((MainActivity) StartApp.launch());

        Calls.until("the pass's validity shown", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                List<String> owned = shown(again, R.id.textViewOwnedInfo);
                return owned.size() == 1 && owned.get(0).contains(" ~ ");
            }
        });
        assertEquals("sku_google_premium_030", session.getOwnedProductSku(context));
        assertEquals(1, session.getPremiumLevel(context));
    }

    @Test
    public void anExpiredPassIsConsumedAndCleared() throws Exception {
        StoreActivity store = buyPaidPass(0);
        store.finish();
        // 31 days on, the 30-day pass has run out
        DateTimeUtils.setCurrentMillisOffset(TimeUnit.DAYS.toMillis(31));

        final StoreActivity again = openStoreFromMyProfile((MainActivity) StartApp.launch());

        Calls.until("the pass consumed at the store", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The "stub.billing.inapp" preferences hold the billing service's owned purchases;
                // they become empty once the expired pass is consumed.
                return context.getSharedPreferences("stub.billing.inapp", Context.MODE_PRIVATE).getAll().isEmpty();
            }
        });
        // Once the pass is consumed, the session no longer holds an owned SKU, and the premium
        // level drops back to -1.
        assertNull(session.getOwnedProductSku(context));
        assertEquals(-1, session.getPremiumLevel(context));
        assertTrue(shown(again, R.id.textViewOwnedInfo).isEmpty());
    }

    @Test
    public void anotherPassIsRefusedWhileTheOwnedOneRunsLongerThan15Days() throws Exception {
        // The 90-day pass is bought first, and its billing request is kept so the next check can
        // compare against it.
        StoreActivity store = buyPaidPass(1);
        ShadowActivity.IntentSenderRequest first = shadowOf(store).getLastIntentSenderRequest();

        RecyclerView list = (RecyclerView) store.findViewById(R.id.recyclerViewProductList);
        // Row 2 is the 365-day pass; with the newly bought 90-day pass still running well over 15
        // days, the store refuses it.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();

        assertEquals(context.getString(R.string.msg_warn_purchase_not_allowed_period), dialogMessage());
        // Identity comparison: the last IntentSender request is still the first one, so no new
        // purchase was started.
        assertTrue(first == shadowOf(store).getLastIntentSenderRequest());
    }

    /** A new signed-in user buys the pass in this row of the store, opened from Browse, paid. */
    private StoreActivity buyPaidPass(int row) throws Exception {
        // The app is launched before signing in, then the store is opened from Browse.
        MainActivity main = (MainActivity) StartApp.launch();
        Users.signIn(context);
        final StoreActivity store = openStoreFromBrowse(main);
        // The switch is set after the store is open and before the tap, so this purchase comes
        // back paid.
        setPaid(true);

        buy(store, row);

        // One owned-info row appears once the purchase is recorded and the pass shows its
        // validity.
        Calls.until("the bought pass marked with its validity", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return shown(store, R.id.textViewOwnedInfo).size() == 1;
            }
        });
        return store;
    }

    static StoreActivity openStoreFromBrowse(MainActivity main) throws Exception {
        // Browse's menu belongs to the fragment tagged ChannelTabbedFragment; its handler is
        // called directly with a RoboMenuItem, and openStore then reads the intent it started.
        main.getSupportFragmentManager().findFragmentByTag("ChannelTabbedFragment")
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_purchase));
        return openStore(main);
    }

    private static StoreActivity openStoreFromMyPage(MainActivity main) throws Exception {
        // Drawer entry 1 switches to My Page; idling commits the fragment change before the
        // fragment is looked up by its tag.
        shadowOf((ListView) main.findViewById(R.id.listViewDrawer)).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().findFragmentByTag("MyPageTabbedFragment")
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_purchase));
        return openStore(main);
    }

    static StoreActivity openStoreFromMyProfile(MainActivity main) throws Exception {
        // Drawer entry 2 switches to My Profile, whose purchase button opens the store.
        shadowOf((ListView) main.findViewById(R.id.listViewDrawer)).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().findFragmentByTag("MyProfileFragment").getView()
                .findViewById(R.id.buttonPurchase).performClick();
        return openStore(main);
    }

    /** Builds the store that this screen started and waits for its passes. */
    static StoreActivity openStore(Activity opener) throws Exception {
        // Fails at once if the opener started anything other than StoreActivity.
        Intent next = shadowOf(opener).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        final StoreActivity store = Robolectric.buildActivity(StoreActivity.class, next).setup().get();
        final RecyclerView list = (RecyclerView) store.findViewById(R.id.recyclerViewProductList);
        Calls.until("the passes listed", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // shown is called inside the poll so that each round advances the main looper and
                // lets the store's product load progress.
                shown(store, R.id.textViewSalePrice);
                return list.getAdapter().getItemCount() == 3;
            }
        });
        return store;
    }

    /** Taps a pass; the store's buy screen (the stand-in) answers, and its result comes back to the store. */
    static void buy(StoreActivity store, int row) throws Exception {
        RecyclerView list = (RecyclerView) store.findViewById(R.id.recyclerViewProductList);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        ShadowActivity.IntentSenderRequest request = shadowOf(store).getLastIntentSenderRequest();
        // The store starts the purchase through an IntentSender; its PendingIntent keeps the
        // intent that opens BuyActivity.
        PendingIntent pending = ((RoboIntentSender) request.intentSender).getPendingIntent();
        Activity buy = Robolectric.buildActivity(BuyActivity.class, shadowOf(pending).getSavedIntent()).setup().get();
        // BuyActivity answers during setup and finishes, so its result is already set when it is
        // read.
        assertTrue(buy.isFinishing());
        // The result is passed back with the store's own request code, as Android would do when
        // the buy screen closes.
        shadowOf(store).callOnActivityResult(request.requestCode, shadowOf(buy).getResultCode(),
                shadowOf(buy).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts with this id that the activity shows, once a frame has been drawn. */
    static List<String> shown(Activity activity, int id) {
        // Runs main-looper work due within the next 20 ms so that rows are laid out; texts are
        // collected only from views under content_frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return StartApp.texts(activity.findViewById(R.id.content_frame), id);
    }

    private static String dialogMessage() {
        // Reads the message text of the most recent dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The signed-in user's purchases at the server. */
    private List<UserPurchase> history() throws Exception {
        // Needs a signed-in user; the history is looked up by user id and the device id of the
        // user's device.
        User user = session.getUser(context);
        return await(PurchaseSvc.init(context, AndroidUtil.getSecuredServiceUrl(context))
                .getPurchaseHistory(user.getId(), user.getUserDevice().getDeviceId())).response.body();
    }

    /** The billing stand-in's test switch (StoreBillingService.sPaid), for test code alone. */
    static void setPaid(boolean paid) throws Exception {
        // The switch is a private static field, so it is reached by reflection and set with a null
        // target.
        Field field = Class.forName("com.android.vending.billing.StoreBillingService").getDeclaredField("sPaid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }
}
