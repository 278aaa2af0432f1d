/*
 * Checks that My page, opened on its first tab with no one signed in, shows a login prompt whose
 * button starts AuthActivity, and that the prompt hides once a user signs in. MyPageTest signs a
 * user in before each test, so this test signs out first.
 */
package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.torvodor.reader.Calls;
import com.torvodor.reader.R;
import com.torvodor.reader.Users;
import com.torvodor.reader.lib.auth.UserSessionManager;

import org.junit.Test;

/** My page for a signed-out user: its login prompt, until the user signs in. */
public class MyPageTabbedFragmentTest extends MyPageTest {

    @Test
    public void signedOutMyPageShowsItsLoginPromptUntilTheUserSignsIn() throws Exception {
        UserSessionManager.getInstance(ctx).signOut(ctx, false);

        open(0);
        View prompt = fragment(MyPageTabbedFragment.class).getView().findViewById(R.id.layoutLogin);
        assertTrue(prompt.isShown());
        prompt.findViewById(R.id.buttonLogin).performClick();
        assertEquals(AuthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Users.signIn(ctx);
        // The prompt view found before sign-in is reused here, so this checks that the same prompt
        // is hidden, not that a new view appears.
        Calls.until("the prompt gone", () -> !prompt.isShown());
    }
}
