package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.StubServer;
import com.torvodor.reader.Users;
import com.torvodor.reader.lib.auth.UserSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My page for a signed-out user: its login prompt, until the user signs in. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTabbedFragmentTest {

    @Test
    public void signedOutMyPageShowsItsLoginPromptUntilTheUserSignsIn() throws Exception {
        StubServer.ensureStarted();
        Context ctx = RuntimeEnvironment.getApplication();
        // The session manager is a singleton that an earlier test of this JVM may have signed in.
        UserSessionManager.getInstance(ctx).signOut(ctx, false);
        assertFalse(UserSessionManager.getInstance(ctx).getSession().isSignedIn());

        MainActivity activity = MyPage.open(0);
        View prompt = MyPage.fragment(activity, MyPageTabbedFragment.class).getView().findViewById(R.id.layoutLogin);
        assertTrue(prompt.isShown());
        prompt.findViewById(R.id.buttonLogin).performClick();
        assertEquals(AuthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Users.signIn(ctx);
        Calls.until("the prompt gone", () -> !prompt.isShown());
    }
}
