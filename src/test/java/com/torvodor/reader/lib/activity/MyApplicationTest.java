/*
 * Checks that the application, once given a signed-in session, sends an "Application/downloaded"
 * event to an analytics server. A local HitServer receives the hit. The user is saved and marked
 * signed in before analytics is initialised, so the hit can carry user id 42, and dispatch is
 * called straight away instead of waiting for a scheduled send.
 */
package com.torvodor.reader.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvodor.analytics.sdk.HitServer;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.util.DeviceIdentifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void bootsAndTracksTheAppDownloadForTheSignedInUser() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

        UserSession session = new UserSession();
        User user = new User();
        user.setId(42L);
        user.setSignUpType("email");
        user.setUsername("reader@example.com");
        session.saveUser(app, user);
        session.setSignedIn(true);

        try (HitServer server = new HitServer()) {
            // Site id 7 shows up in the hit as "idsite", and the session passed here is the one
            // that supplies "uid".
            app.initTorvodorAnalytics(7, server.url(), false, -1, session);
            app.getTorvodorTracker().dispatch();

            Map<String, String> hit = server.nextHit(5000);
            // A null hit means that nothing was sent within the wait, which the assertion message
            // names.
            assertNotNull("the app-download hit was queued", hit);
            assertEquals("7", hit.get("idsite"));
            assertEquals(DeviceIdentifier.getID(app), hit.get("_id"));
            assertEquals("42", hit.get("uid"));
            assertEquals("Application", hit.get("e_c"));
            assertEquals("downloaded", hit.get("e_a"));
            // The value itself is the failure message, so a mismatch shows the actual event name,
            // which must start with the package name followed by ":44".
            assertTrue(hit.get("e_n"), hit.get("e_n").startsWith("com.torvodor.reader:44"));
        }
    }
}
