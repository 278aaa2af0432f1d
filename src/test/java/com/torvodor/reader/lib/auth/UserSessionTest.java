/*
 * Round-trips a user and an access token through UserSession's saves and reads on the application
 * context. A fresh UserSession reads back what another instance saved, so the saved data does not
 * depend on any one instance. Removing only the sign-up type from the user preferences makes both
 * the user read and the token read return null.
 */
package com.torvodor.reader.lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torvodor.reader.lib.client.oauth.AccessToken;
import com.torvodor.reader.lib.util.DeviceIdentifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a user and a token with known values, which the assertions below compare against
     * field by field.
     */
    private void saveUserAndToken() {
        UserSession session = new UserSession();
        User user = new User();
        user.setId(42L);
        user.setSignUpType("email");
        user.setUsername("reader@example.com");
        user.setFullName("A Reader");
        session.saveUser(context, user);

        AccessToken token = new AccessToken();
        token.setAccessToken("access-1");
        token.setRefreshToken("refresh-1");
        token.setTokenType("bearer");
        token.setExpiresIn(3600L);
        token.setClientId("trusted-client");
        session.saveAccessToken(context, token);
    }

    @Test
    public void savesAUserAndATokenAndReadsBothBack() {
        // Recorded before the save so the token's timestamp can be checked against a lower bound.
        long before = System.currentTimeMillis();
        saveUserAndToken();

        UserSession session = new UserSession();
        User user = session.getUser(context);
        assertEquals(Long.valueOf(42L), user.getId());
        assertEquals("email", user.getSignUpType());
        assertEquals("reader@example.com", user.getUsername());
        assertEquals("A Reader", user.getFullName());
        // The test never sets a device, yet the user read back carries this device's id.
        assertEquals(DeviceIdentifier.getID(context), user.getUserDevice().getDeviceId());

        AccessToken token = session.getAccessToken(context);
        assertEquals("access-1", token.getAccessToken());
        assertEquals("refresh-1", token.getRefreshToken());
        assertEquals("bearer", token.getTokenType());
        assertEquals("trusted-client", token.getClientId());
        assertEquals(Long.valueOf(3600L), token.getExpiresIn());
        // The timestamp is set during the save, so it must lie between the time taken before
        // saving and the current time.
        assertTrue(token.getTimestamp() >= before && token.getTimestamp() <= System.currentTimeMillis());
    }

    @Test
    public void aUserWithoutSignUpTypeClearsTheSessionAndToken() {
        saveUserAndToken();
        // commit writes synchronously, so the read that follows already sees the key removed.
        context.getSharedPreferences(UserPrefConsts.PREF_NAME_USER, Context.MODE_PRIVATE).edit()
                .remove(UserPrefConsts.PREF_KEY_USER_SIGNUP_TYPE).commit();

        UserSession session = new UserSession();
        assertNull(session.getUser(context));
        // Losing only the user's sign-up type clears the token as well.
        assertNull(session.getAccessToken(context));
    }
}
