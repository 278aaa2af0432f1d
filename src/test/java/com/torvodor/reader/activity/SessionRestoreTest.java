package com.torvodor.reader.activity;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.Users;
import com.torvodor.reader.endpoint.UserAccountSvc;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * At its start the app restores the session that an earlier run signed in: it reloads my account
 * from the server and can sign me out again, whatever way I signed up.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRestoreTest {

    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        System.clearProperty("stub.facebook.account");
        System.clearProperty("stub.google.account");
        System.clearProperty("stub.naver.account");
    }

    @Test
    public void anEmailSessionIsRestoredAtStart() throws Exception {
        Users.signIn(mContext);
        restartAndCheckTheSession();
    }

    @Test
    public void aFacebookSessionIsRestoredAtStart() throws Exception {
        System.setProperty("stub.facebook.account", UUID.randomUUID() + ",Ann Lee,ann@test.example");
        AuthActivityTest.signIn(Robolectric.setupActivity(AuthActivity.class), R.id.buttonFacebookAuth);
        restartAndCheckTheSession();
    }

    @Test
    public void aGoogleSessionIsRestoredAtStart() throws Exception {
        System.setProperty("stub.google.account", UUID.randomUUID() + ",Bo Kim,bo@test.example");
        AuthActivityTest.signIn(Robolectric.setupActivity(AuthActivity.class), R.id.buttonGoogleAuth);
        restartAndCheckTheSession();
    }

    @Test
    public void aNaverSessionIsRestoredAtStart() throws Exception {
        System.setProperty("stub.naver.account", UUID.randomUUID() + ",Min Park,min@test.example");
        AuthActivityTest.signIn(Robolectric.setupActivity(AuthActivity.class), R.id.buttonNaverAuth);
        restartAndCheckTheSession();
    }

    /**
     * Renames me at the server, starts the app anew (its preferences kept), and waits until the
     * restored session holds the new name; then signs out, which needs the session's sign-up type.
     */
    private void restartAndCheckTheSession() throws Exception {
        User me = session().getUser(mContext);
        me.setFullName("Renamed " + me.getId());
        assertTrue(Calls.await(UserAccountSvc.init(mContext, AndroidUtil.getSecuredServiceUrl(mContext), true)
                .updateUserProfile(me.getId(), me)).response.isSuccess());
        final String name = me.getFullName();
        Sessions.reset();

        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Calls.until("the restored session", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                User user = session().getUser(mContext);
                return session().isSignedIn() && user != null && name.equals(user.getFullName());
            }
        });

        UserSessionManager.getInstance(mContext).signOut(mContext, true);
        Calls.until("the sign-out", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !session().isSignedIn() && session().getAccessToken(mContext) == null;
            }
        });
        // The app is closed, so the lists it reloads on the sign-out can't answer into the next test.
        app.pause().stop().destroy();
    }

    private static UserSession session() {
        return UserSessionManager.getInstance(RuntimeEnvironment.getApplication()).getSession();
    }
}
