/*
 * Opens My profile for a newly signed-in user and checks the name and email it shows. It then
 * picks a native language in the dialog and checks the choice in the view, in the app's stored
 * setting and, by polling, in the user record at the server. The helpers openMyProfile,
 * profileView and text are also used by the profile-editing and purchase-history tests to reach
 * this screen.
 */
package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.Users;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MyProfileFragmentTest {

    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    @Test
    public void myProfileShowsMeAndSendsTheNativeLanguageIChoose() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        final User user = Users.signIn(ctx);
        MainActivity main = openMyProfile().get();
        View profile = profileView(main);
        assertEquals(user.getFullName(), text(profile, R.id.textViewName));
        assertEquals(user.getEmail(), text(profile, R.id.textViewEmail));

        profile.findViewById(R.id.buttonSelectLanguage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView languages = dialog.getListView();
        // The row at index 2 is passed as the view, the position and the id; the assertions below
        // tie that row to Japanese.
        languages.performItemClick(languages.getChildAt(2), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the OK click posted, before the shown text and the
        // stored setting are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("日本語", text(profile, R.id.textViewMyNativeLanguage));
        assertEquals("ja", AndroidUtil.getUserLanguage(ctx));
        final String token = UserSessionManager.getInstance(ctx).getSession().getAccessToken(ctx).getAccessToken();
        final User me = UserSessionManager.getInstance(ctx).getSession().getUser(ctx);
        Calls.until("the language at the server", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                try {
                    // The server user is fetched twice in each poll: once to check that the field
                    // exists, and once to read it.
                    return Sessions.serverUser(ctx, me, token).has("language")
                            && "ja".equals(Sessions.serverUser(ctx, me, token).get("language").getAsString());
                } catch (Exception e) {
                    // Any lookup failure ends the test at once, instead of counting as a server
                    // that has not caught up yet.
                    throw new AssertionError(e);
                }
            }
        });
    }

    /** Starts the app and opens "My profile" from the drawer, once the configuration is loaded. */
    static ActivityController<MainActivity> openMyProfile() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        // Waits until ChannelTabbedFragment has been added, which shows the first screen is up
        // before the drawer is used.
        Calls.until("the first screen", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return main.getSupportFragmentManager().findFragmentByTag("ChannelTabbedFragment") != null;
            }
        });
        ListView drawer = (ListView) main.findViewById(R.id.listViewDrawer);
        // The drawer item at index 2 opens My profile. Idling lets the fragment transaction run,
        // so profileView can then find the fragment by its tag.
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static View profileView(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("MyProfileFragment").getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
