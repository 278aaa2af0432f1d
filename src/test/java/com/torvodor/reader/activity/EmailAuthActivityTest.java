/*
 * Robolectric tests for email sign-in, sign-up and password reset, all driven through
 * EmailAuthActivity's own views. submit and requestReset fill and press the form. waitForToast and
 * waitUntilFinishing then poll through Calls.until for the latest toast or for the activity to
 * finish, because the server answers come later. Results between screens are handed over by hand
 * with receiveResult, as in the chain from MyProfile to AuthActivity to EmailAuthActivity. The
 * last test checks that a destroyed email screen shows no toast for a token answer that arrives
 * after it closed.
 */
package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.Users;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.client.oauth.AccessToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EmailAuthActivityTest {

    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    /**
     * Walks the whole chain: the profile's login button starts AuthActivity, whose email button
     * starts EmailAuthActivity for a result. Each started intent is rebuilt into a real activity
     * with buildActivity(...).setup().
     */
    @Test
    public void emailSignInFromMyProfileReturnsSignedInToTheAuthScreen() throws Exception {
        User user = Users.signUp(RuntimeEnvironment.getApplication());
        MainActivity main = MyProfileFragmentTest.openMyProfile().get();
        MyProfileFragmentTest.profileView(main).findViewById(R.id.buttonLogin).performClick();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        auth.findViewById(R.id.buttonEmailAuth).performClick();
        Intent emailIntent = shadowOf(auth).getNextStartedActivityForResult().intent;
        EmailAuthActivity email = Robolectric.buildActivity(EmailAuthActivity.class, emailIntent).setup().get();

        submit(email, false, user.getUsername(), "secret-1");
        waitUntilFinishing(email);
        // The email screen's result code and intent are forwarded to AuthActivity, which must then
        // finish with RESULT_SIGNED_IN.
        shadowOf(auth).receiveResult(emailIntent, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());

        assertEquals(AuthActivity.RESULT_SIGNED_IN, shadowOf(auth).getResultCode());
        assertEquals(true, auth.isFinishing());
        // The stored session must belong to the account that was signed up, matched by id.
        User signedIn = UserSessionManager.getInstance(main).getSession().getUser(main);
        assertEquals(user.getId(), signedIn.getId());
    }

    @Test
    public void aWrongPasswordShowsTheWrongUsernameOrPasswordMessage() throws Exception {
        User user = Users.signUp(RuntimeEnvironment.getApplication());
        EmailAuthActivity email = Robolectric.setupActivity(EmailAuthActivity.class);

        submit(email, false, user.getUsername(), "wrong-9");
        waitForToast(email.getString(R.string.msg_signin_wrong_username_password));

        // A failed sign-in keeps the screen open and leaves no session behind.
        assertFalse(email.isFinishing());
        assertFalse(UserSessionManager.getInstance(email).getSession().isSignedIn());
    }

    @Test
    public void anEmailThatAlreadyExistsStopsTheSignUp() throws Exception {
        User user = Users.signUp(RuntimeEnvironment.getApplication());
        EmailAuthActivity email = Robolectric.setupActivity(EmailAuthActivity.class);

        // The sign-up mode is given the username of an existing account, with a new password.
        submit(email, true, user.getUsername(), "secret-2");
        waitForToast(email.getString(R.string.msg_signup_already_exist_username, user.getUsername()));

        // Refused sign-up starts no further activity.
        assertNull(shadowOf(email).getNextStartedActivity());
    }

    @Test
    public void aPasswordResetAnswersSuccessOrUsernameNotFound() throws Exception {
        User user = Users.signUp(RuntimeEnvironment.getApplication());
        EmailAuthActivity email = Robolectric.setupActivity(EmailAuthActivity.class);

        requestReset(email, user.getUsername());
        waitForToast(email.getString(R.string.msg_success_request_password_reset, user.getUsername()));

        // Prefixing the username makes it differ from the one just signed up, so the reset is
        // expected to report it as not found.
        requestReset(email, "nobody-" + user.getUsername());
        waitForToast(email.getString(R.string.msg_warn_username_not_found, "nobody-" + user.getUsername()));
    }

    @Test
    public void aClosedEmailScreenNoLongerAnswersForALaterTokenFailure() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        User user = Users.signUp(ctx);
        // The controller is kept so the screen can be paused, stopped and destroyed after it has
        // signed in.
        ActivityController<EmailAuthActivity> screen = Robolectric.buildActivity(EmailAuthActivity.class).setup();
        submit(screen.get(), false, user.getUsername(), "secret-1");
        waitUntilFinishing(screen.get());
        screen.pause().stop().destroy();

        // A one-element array lets the anonymous listener set a flag that the effectively final
        // local cannot.
        final boolean[] answered = new boolean[1];
        UserSessionManager.AccessTokenObtainedListener listener = new UserSessionManager.AccessTokenObtainedListener() {
            @Override
            public void onAccessTokenObtained(User u, AccessToken token, boolean succeeded) {
                answered[0] = true;
            }
        };
        UserSessionManager.getInstance(ctx).addAccessTokenObtainedListener("test", listener);
        // The changed password makes the later token request fail.
        user.setPassword("wrong-9");
        // The sign-in token request is run again without any email screen alive; the registered
        // listener only reports that an answer came.
        UserSessionManager.getInstance(ctx).saveAccessToken(ctx, user, UserSessionManager.SIGNIN_ACTION);
        Calls.until("the token answer", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return answered[0];
            }
        });

        // The latest toast is still the earlier sign-in success, so no failure toast was shown by
        // the closed screen.
        assertEquals(ctx.getString(R.string.msg_success_signin), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Picks the mode radio button first, then fills username and password, then presses the action
     * button.
     */
    private static void submit(EmailAuthActivity email, boolean signUp, String username, String password) {
        email.findViewById(signUp ? R.id.radioButtonSignUp : R.id.radioButtonSignIn).performClick();
        ((EditText) email.findViewById(R.id.editTextEmail)).setText(username);
        ((EditText) email.findViewById(R.id.editTextPassword)).setText(password);
        email.findViewById(R.id.buttonAction).performClick();
    }

    /**
     * The reset is requested from sign-in mode. The support button opens an AlertDialog, and the
     * latest dialog's positive button confirms it, so no other dialog may open in between.
     */
    private static void requestReset(EmailAuthActivity email, String username) {
        email.findViewById(R.id.radioButtonSignIn).performClick();
        ((EditText) email.findViewById(R.id.editTextEmail)).setText(username);
        email.findViewById(R.id.buttonAuthSupport).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Package-private and static so that other tests can wait for any activity to finish.
     */
    static void waitUntilFinishing(final Activity activity) throws InterruptedException {
        Calls.until(activity.getClass().getSimpleName() + " to finish", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * Compares against the latest toast only; a matching toast followed by another one no longer
     * satisfies the wait.
     */
    static void waitForToast(final String text) throws InterruptedException {
        Calls.until("the message \"" + text + "\"", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
