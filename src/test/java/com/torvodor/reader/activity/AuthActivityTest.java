/*
 * Tests of signing in with Facebook, Google and Naver through AuthActivity against stub accounts.
 * A test sets a system property "stub.<provider>.account" to "id,name,email" with a random id,
 * taps the provider's button through signIn and checks that the server username is the provider's
 * prefix (f_, g_, n_) followed by that id. For Google, signIn also runs the screen started for a
 * result and hands its answer back before waiting for AuthActivity to finish. Another test checks
 * that the Naver row depends on the language preference and the default locale; tearDown clears
 * the stub properties and restores the locale after each test.
 */
package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.torvodor.reader.R;
import com.torvodor.reader.Sessions;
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

import java.util.Locale;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    /**
     * Taken when JUnit builds the instance for a test, before that test changes the locale, so
     * tearDown can put it back.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void tearDown() throws Exception {
        // Cleared so no later test finds a stub account left over from this one.
        System.clearProperty("stub.facebook.account");
        System.clearProperty("stub.google.account");
        System.clearProperty("stub.naver.account");
        Locale.setDefault(mLocale);
    }

    @Test
    public void facebookSignInFromMyProfileSignsInAtTheServerAndShowsMe() throws Exception {
        // A random id gives a new account at the server on every run.
        String id = UUID.randomUUID().toString();
        System.setProperty("stub.facebook.account", id + ",Ann Lee,ann@test.example");
        MainActivity main = MyProfileFragmentTest.openMyProfile().get();
        MyProfileFragmentTest.profileView(main).findViewById(R.id.buttonLogin).performClick();
        // The auth screen is built from the intent the login button started, so it gets that
        // intent's extras.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        signIn(auth, R.id.buttonFacebookAuth);

        assertEquals(AuthActivity.RESULT_SIGNED_IN, shadowOf(auth).getResultCode());
        assertEquals("f_" + id, UserSessionManager.getInstance(main).getSession().getUser(main).getUsername());
        // Every broadcast sent so far is checked, since the sign-in broadcast need not be the last
        // one.
        boolean broadcast = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            broadcast |= "com.torvodor.reader.ACTION_SIGNED_IN".equals(intent.getAction());
        }
        assertTrue(broadcast);
        // The broadcast has the profile screen show me.
        assertEquals("Ann Lee", MyProfileFragmentTest.text(MyProfileFragmentTest.profileView(main), R.id.textViewName));
    }

    @Test
    public void googleSignInSignsInAtTheServer() throws Exception {
        String id = UUID.randomUUID().toString();
        System.setProperty("stub.google.account", id + ",Bo Kim,bo@test.example");
        AuthActivity auth = signIn(Robolectric.setupActivity(AuthActivity.class), R.id.buttonGoogleAuth);

        assertEquals(AuthActivity.RESULT_SIGNED_IN, shadowOf(auth).getResultCode());
        assertEquals("g_" + id, UserSessionManager.getInstance(auth).getSession().getUser(auth).getUsername());
    }

    @Test
    public void naverSignInSignsInAtTheServer() throws Exception {
        String id = UUID.randomUUID().toString();
        System.setProperty("stub.naver.account", id + ",Min Park,min@test.example");
        // With prefLanguage "ko" the Naver row is shown, so its button can be tapped.
        AndroidUtil.putSharedPreferenceString(RuntimeEnvironment.getApplication(), "conf", "prefLanguage", "ko");
        AuthActivity auth = signIn(Robolectric.setupActivity(AuthActivity.class), R.id.buttonNaverAuth);

        assertEquals(AuthActivity.RESULT_SIGNED_IN, shadowOf(auth).getResultCode());
        assertEquals("n_" + id, UserSessionManager.getInstance(auth).getSession().getUser(auth).getUsername());
    }

    @Test
    public void theNaverRowShowsOnlyInKoreaOrForKorean() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // US locale with no language preference set hides the row.
        Locale.setDefault(Locale.US);
        assertEquals(View.GONE, naverRowVisibility());

        AndroidUtil.putSharedPreferenceString(ctx, "conf", "prefLanguage", "ko");
        // The Korean preference alone shows it even with a US locale.
        assertEquals(View.VISIBLE, naverRowVisibility());

        AndroidUtil.putSharedPreferenceString(ctx, "conf", "prefLanguage", "en");
        Locale.setDefault(Locale.KOREA);
        // An English preference with a Korean locale still shows it: either condition is enough.
        assertEquals(View.VISIBLE, naverRowVisibility());
    }

    private static int naverRowVisibility() {
        // A new activity each time, so the row reflects the preference and locale as they are when
        // the screen is created.
        return Robolectric.setupActivity(AuthActivity.class).findViewById(R.id.layoutNaver).getVisibility();
    }

    /**
     * Taps a provider's button and waits until the screen has closed. Google's sign-in screen is
     * run, and its answer handed back, as the system would.
     */
    static AuthActivity signIn(AuthActivity auth, int buttonId) throws Exception {
        auth.findViewById(buttonId).performClick();
        if (buttonId == R.id.buttonGoogleAuth) {
            // Google's sign-in screen is started for a result; its class is taken from the intent,
            // built, run, and its result code and data handed back to the auth screen.
            Intent signIn = shadowOf(auth).getNextStartedActivityForResult().intent;
            Activity google = Robolectric.buildActivity(
                    Class.forName(signIn.getComponent().getClassName()).asSubclass(Activity.class), signIn).setup().get();
            shadowOf(auth).receiveResult(signIn, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
        }
        EmailAuthActivityTest.waitUntilFinishing(auth);
        return auth;
    }
}
