/*
 * Exercises the site tab (tab 0) of MainActivity's Browse screen: choosing a category, the banner
 * header, subscribing and unsubscribing, the offline retry dialog, and opening a site or a search
 * in WebViewActivity. StartApp launches the app, and Browse finds the tab's RecyclerView, finds
 * rows by their text and reads a user's subscriptions from the server. Lists and server calls
 * complete asynchronously, so most checks poll with Calls.until. Tests that need an account sign
 * in through Users, either before launch or, in the sign-in path, while the app is stopped.
 */
package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ToggleButton;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.StartApp;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.Users;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.model.Site;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The Browse screen's site tab: sites by category, subscribing to a site, the banner header. */
@RunWith(RobolectricTestRunner.class)
public class SiteListFragmentTest {

    /**
     * Wraps each test with the Sessions.signedOut() rule; any test that needs an account signs in
     * by itself.
     */
    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    private Context context;

    @Before
    public void setUp() throws Exception {
        // The Robolectric application, used for strings, the connectivity service and server
        // lookups.
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void choosingACategoryListsOnlyThatCategorysSites() throws Exception {
        final Activity activity = StartApp.launch();

        // Tapping tab 0 opens the category chooser; choose picks the entry by its localized title.
        Browse.tapTab(activity, 0);
        Browse.choose(context.getString(R.string.category_tech));

        // The list comparison is exact and ordered, so any extra site or a different order keeps
        // the poll waiting.
        Calls.until("the tech sites", () -> StartApp.siteNames(activity).equals(Arrays.asList("Byte Review", "Tech Nikki")));
        // After choosing, the first tab's title shows the chosen category.
        assertEquals("Tech", StartApp.texts(activity.findViewById(R.id.sliding_tabs), R.id.tabTitle).get(0));
    }

    @Test
    public void theHeaderShowsTheBannerConfiguredForTheCategory() throws Exception {
        Activity activity = StartApp.launch();
        // The same RecyclerView is used before and after the category change; its row 0 is the
        // banner header.
        final RecyclerView list = Browse.tabList(activity, 0);
        // Waiting for the welcome banner makes sure the first load has finished before the
        // category changes.
        Calls.until("the welcome banner", () -> Browse.rows(list).get(0).contains("Read the world in English"));

        Browse.tapTab(activity, 0);
        Browse.choose(context.getString(R.string.category_tech));

        Calls.until("the tech banner", () -> Browse.rows(list).get(0).contains("Tech week: new sites"));
    }

    @Test
    public void aSignUpBannerOpensSignInWhileSignedOut() throws Exception {
        Activity activity = StartApp.launch();
        final RecyclerView list = Browse.tabList(activity, 0);
        Calls.until("the welcome banner", () -> Browse.rows(list).get(0).contains("Read the world in English"));

        // The banner row hosts a ViewPager; the background image of its current page is the
        // tappable part.
        android.support.v4.view.ViewPager banners = (android.support.v4.view.ViewPager) Browse.row(list, "Read the world in English")
                .findViewById(R.id.viewPager);
        banners.getChildAt(banners.getCurrentItem()).findViewById(R.id.imageViewBackground).performClick();

        // While signed out, the sign-up banner starts AuthActivity.
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void subscribingWhileSignedOutSignsInThenRecordsTheSubscription() throws Exception {
        // A controller is built here instead of using StartApp.launch, so the test can pause, stop
        // and restart the app around sign-in.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        final Activity activity = app.get();
        final RecyclerView list = Browse.tabList(activity, 0);
        // Waits for the full count of 12 items, the same count checked again after the signed-in
        // reload.
        Calls.until("the sites", () -> list.getAdapter().getItemCount() == 12);

        // Signed out, the toggle starts sign-in for a result instead of subscribing.
        subscriptionButton(Browse.row(list, "Market Weekly")).performClick();

        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The request code lets the fragment recognize the sign-in result and finish the pending
        // subscription.
        assertEquals(SiteListFragment.REQUEST_CODE_SIGN_IN, signIn.requestCode);

        // As on Android: the sign-in screen covers the app, whose receiver gets ACTION_SIGNED_IN,
        // then returns its intent before the app resumes.
        app.pause().stop();
        // The account is created while the app is stopped, as it would be during a real sign-in.
        final User user = Users.signIn(context);
        // Delivers RESULT_SIGNED_IN with the original intent as data, so the fragment can resume
        // the subscription it deferred.
        shadowOf(activity).receiveResult(signIn.intent, AuthActivity.RESULT_SIGNED_IN, signIn.intent);
        app.restart().resume();

        // Market Weekly alone must appear among the user's "site" subscriptions at the server.
        Calls.until("the subscription at the server", () -> Browse.subscriptions(context, user, "site").equals(Arrays.asList("Market Weekly")));
        Calls.until("the broadcast", () -> Browse.broadcast("com.torvodor.reader.ACTION_ADD_TO_MY_CHANNEL_SITE"));
        // The list reloads signed in, each site once.
        Calls.settle();
        assertEquals(12, list.getAdapter().getItemCount());
        assertTrue(subscriptionButton(Browse.row(list, "Market Weekly")).isChecked());
    }

    @Test
    public void unsubscribingAsksFirstThenRemovesTheSubscription() throws Exception {
        // Signed in before launch, so the first tap subscribes directly with no sign-in step.
        final User user = Users.signIn(context);
        Activity activity = StartApp.launch();
        RecyclerView list = Browse.tabList(activity, 0);
        subscriptionButton(Browse.row(list, "Home Notes")).performClick();
        Calls.until("the subscription at the server", () -> Browse.subscriptions(context, user, "site").equals(Arrays.asList("Home Notes")));

        // A second tap on the checked toggle asks for confirmation instead of unsubscribing right
        // away.
        subscriptionButton(Browse.row(list, "Home Notes")).performClick();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Calls.until("no subscription at the server", () -> Browse.subscriptions(context, user, "site").isEmpty());
    }

    @Test
    public void cancellingTheOfflineRetryLeavesTheSiteUnsubscribed() throws Exception {
        Activity activity = StartApp.launch();
        RecyclerView list = Browse.tabList(activity, 0);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app treats itself as offline, and the tap shows a retry
        // dialog instead of calling the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        subscriptionButton(Browse.row(list, "Screen Talk")).performClick();
        android.support.v7.app.AlertDialog retry = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels the retry; idling lets its handler reset the toggle before
        // the check.
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(subscriptionButton(Browse.row(list, "Screen Talk")).isChecked());
    }

    @Test
    public void aSiteOpensInTheReaderInItsLanguageAndTheHeadersSearchInEnglish() throws Exception {
        Activity activity = StartApp.launch();
        final RecyclerView list = Browse.tabList(activity, 0);

        Browse.row(list, "Journal du Matin").performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), reader.getComponent().getClassName());
        // The reader gets the site's own language, "fr" here, and the Site object as a
        // serializable extra.
        assertEquals("fr", reader.getStringExtra("pageLanguage"));
        assertEquals("Journal du Matin", ((Site) reader.getSerializableExtra("site")).getName());

        Calls.until("the welcome banner", () -> Browse.rows(list).get(0).contains("Read the world in English"));
        // The header's search button opens the same reader in English with no site attached.
        Browse.row(list, "Read the world in English").findViewById(R.id.imageButtonSearch).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("en", search.getStringExtra("pageLanguage"));
        assertEquals(null, search.getSerializableExtra("site"));
    }

    private static ToggleButton subscriptionButton(View row) {
        // Returns the row's ToggleButton, found by Browse.find.
        return Browse.find(row, ToggleButton.class);
    }
}
