/*
 * Drives SettingsActivity under Robolectric through four of its preference rows: signing out,
 * deleting the account, the version row and the rating row. Tests that need an account sign in
 * through Users, tap a row with click, answer the dialog that row opens with confirm, and then
 * poll with Calls.until or ask the server through its services, because the outcome arrives
 * asynchronously. The preference, click and waitForVersionTitle helpers reach the rows through the
 * fragment tagged TAG_FRAGMENT_SETTINGS, so they need an activity that has already been set up.
 */
package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.Users;
import com.torvodor.reader.endpoint.UserAccountSvc;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Wraps each test with the Sessions.signedOut() rule; any test that needs an account signs in
     * by itself.
     */
    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void signingOutInSettingsSignsOutAtTheServerAndClearsMySession() throws Exception {
        // The user and token are captured before signing out, because afterwards the session
        // returns null for both, and the server check below still needs them.
        Users.signIn(mContext);
        User me = session().getUser(mContext);
        String token = session().getAccessToken(mContext).getAccessToken();
        // Settings is reached as a user reaches it, from the My Profile menu; main is kept so the
        // profile's login button can be checked after the sign-out.
        MainActivity main = MyProfileFragmentTest.openMyProfile().get();
        main.getSupportFragmentManager().findFragmentByTag("MyProfileFragment")
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // The intent that My Profile started is used to build the SettingsActivity, so the
        // activity gets the same extras the app passed.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        click(settings, "prefAccountAction");
        confirm();
        // Sign-out completes asynchronously, so this polls until the session reports signed out
        // before checking the rest.
        Calls.until("the sign-out", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !session().isSignedIn();
            }
        });

        assertNull(session().getUser(mContext));
        assertNull(session().getAccessToken(mContext));
        // Asking the server with the old user and token yields no user, which shows the sign-out
        // reached the server as well as the device.
        assertNull(Sessions.serverUser(mContext, me, token));
        assertEquals(mContext.getString(R.string.pref_title_signin), preference(settings, "prefAccountAction").getTitle());
        assertEquals(View.VISIBLE, MyProfileFragmentTest.profileView(main).findViewById(R.id.buttonLogin).getVisibility());
    }

    @Test
    public void deletingMyAccountDeletesItAtTheServerAndSignsMeOut() throws Exception {
        User user = Users.signIn(mContext);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);

        click(settings, "prefDeleteAccount");
        confirm();
        EmailAuthActivityTest.waitForToast(mContext.getString(R.string.msg_success_delete_account));

        assertFalse(session().isSignedIn());
        // existByUsername answers with a body of "false" once the account is gone, using the
        // username of the user returned by signIn.
        assertEquals("false", Calls.await(UserAccountSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext))
                .existByUsername(user.getUsername())).response.body());
    }

    @Test
    public void theVersionRowComparesWithTheLatestVersionOfTheConfiguration() throws Exception {
        // latestVersion is written to the "conf" preferences before the activity is set up; since
        // it equals the app's version 1.4.4, the title ends in "(latest)".
        AndroidUtil.putSharedPreferenceString(mContext, "conf", "latestVersion", "1.4.4");
        waitForVersionTitle(Robolectric.setupActivity(SettingsActivity.class), "Version - 1.4.4 (latest)");

        // Each part of the version counts as a number: 1.4.10 comes after 1.4.4.
        AndroidUtil.putSharedPreferenceString(mContext, "conf", "latestVersion", "1.4.10");
        // A fresh activity reads the changed preference; the newer version is named after
        // "update:".
        waitForVersionTitle(Robolectric.setupActivity(SettingsActivity.class), "Version - 1.4.4 (update:1.4.10)");
    }

    @Test
    public void ratingTheAppOpensItInTheStore() throws Exception {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);

        click(settings, "prefRating");
        confirm();

        // Confirming the rating dialog starts an ACTION_VIEW on the store's market URI carrying
        // the app's package id.
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.torvodor.reader", store.getDataString());
    }

    /**
     * Looked up on every call, so each check sees the manager's current session rather than one
     * captured earlier.
     */
    private static UserSession session() {
        return UserSessionManager.getInstance(RuntimeEnvironment.getApplication()).getSession();
    }

    private static Preference preference(SettingsActivity settings, String key) {
        // The settings live in a framework PreferenceFragment, so it is found through
        // getFragmentManager, not the support fragment manager.
        return ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentByTag(SettingsActivity.TAG_FRAGMENT_SETTINGS)).findPreference(key);
    }

    /** Taps the row of the preference in the settings list. */
    private static void click(SettingsActivity settings, String key) {
        Preference preference = preference(settings, key);
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Adapter items are the Preference objects themselves, so the row is matched by identity;
        // getChildAt takes an index among the views on screen, which equals position i while the
        // list shows its first row at the top.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                // Idling the main looper runs work the click posted, such as showing the dialog,
                // before the caller goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no adapter row holds the preference, so a wrong key fails the test right
        // here.
        throw new AssertionError("no row for " + key);
    }

    /** Answers the dialog that is open with its positive button. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's handler and anything it posts run before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForVersionTitle(final SettingsActivity settings, final String title)
            throws InterruptedException {
        Calls.until("the version row to read " + title, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // String.valueOf turns a missing title into "null", so the poll keeps waiting
                // instead of throwing.
                return title.equals(String.valueOf(preference(settings, "prefVersion").getTitle()));
            }
        });
    }
}
