/*
 * Calls the stub server through the app's Svc factories and checks how the secured client handles
 * tokens and response bodies. A client built without a user gets a token and lists seeded data.
 * Clients built for a signed-in user send the trusted token saved in UserSessionManager's session,
 * refresh it once it has expired and save the new one back. When the refresh is refused, the call
 * fails with an IOException caused by TrustedTokenExpiredException, and a wrong password fails
 * with one caused by BadRequestException. Tests sign up fresh users through Users.signUp and
 * obtain trusted tokens with the password grant.
 */
package com.torvodor.reader.lib.client.oauth;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torvodor.reader.Calls.Result;
import com.torvodor.reader.StubServer;
import com.torvodor.reader.Users;
import com.torvodor.reader.endpoint.FolderSvc;
import com.torvodor.reader.endpoint.FolderSvcApi;
import com.torvodor.reader.endpoint.SiteSvc;
import com.torvodor.reader.endpoint.UserAccountSvc;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.model.Folder;
import com.torvodor.reader.model.Site;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The REST client against the stub server, through the app's own Svc classes. */
@RunWith(RobolectricTestRunner.class)
public class SecuredRestBuilderTest {

  /**
   * The device id sent with every per-user call.
   */
  private static final String DEVICE_ID = "device-1";

  private Context ctx;
  private String url;

  @Before
  public void setUp() throws Exception {
    StubServer.ensureStarted();
    ctx = RuntimeEnvironment.getApplication();
    url = AndroidUtil.getSecuredServiceUrl(ctx);
  }

  @Test
  public void normalClientGetsATokenAndListsTheSeededSites() throws Exception {
    // Category 106 is seeded with two sites, and the expected list fixes their order too.
    Result<List<Site>> result = await(SiteSvc.init(ctx, url)
        .findByCategoryId(null, null, "US", "en", 106L, 20, 0));

    assertTrue(result.response.isSuccess());
    List<String> names = new ArrayList<>();
    for (Site site : result.response.body()) {
      names.add(site.getName());
    }
    assertEquals(Arrays.asList("Byte Review", "Tech Nikki"), names);
  }

  @Test
  public void signedInCallSendsTheSavedTrustedToken() throws Exception {
    User user = Users.signUp(ctx);
    // Saved into the same session the signed-in client reads its token from.
    session().saveAccessToken(ctx, trustedToken(user));

    // The init form taking true is the one that sends the saved trusted token.
    Result<User> result = await(UserAccountSvc.init(ctx, url, true)
        .findByUsername(user.getUsername(), DEVICE_ID));

    assertTrue(result.response.isSuccess());
    assertEquals(user.getId(), result.response.body().getId());
  }

  @Test
  public void expiredTrustedTokenIsRefreshedAndSavedBack() throws Exception {
    User user = Users.signUp(ctx);
    AccessToken token = trustedToken(user);
    // With an expiry of 0 and a 5 ms sleep, the token's lifetime has passed when the call is made,
    // so the client must refresh before it calls.
    token.setExpiresIn(0L);
    session().saveAccessToken(ctx, token);
    Thread.sleep(5);

    Result<User> result = await(UserAccountSvc.init(ctx, url, true)
        .findByUsername(user.getUsername(), DEVICE_ID));

    assertTrue(result.response.isSuccess());
    AccessToken saved = session().getAccessToken(ctx);
    // A different access token, still carrying the trusted client id and a positive expiry, shows
    // that the refreshed token replaced the old one in the session.
    assertNotEquals(token.getAccessToken(), saved.getAccessToken());
    assertEquals("trusted-client", saved.getClientId());
    assertTrue(saved.getExpiresIn() > 0);
  }

  @Test
  public void expiredTokenThatCannotBeRefreshedFailsWithTrustedTokenExpired() throws Exception {
    User user = Users.signUp(ctx);
    AccessToken token = trustedToken(user);
    // signing out at the server revokes the user's tokens, the refresh token too
    assertTrue(await(UserAccountSvc.init(ctx, url).signOut(user.getId(), DEVICE_ID)).response.isSuccess());
    token.setExpiresIn(0L);
    session().saveAccessToken(ctx, token);
    Thread.sleep(5);

    Result<User> result = await(UserAccountSvc.init(ctx, url, true)
        .findByUsername(user.getUsername(), DEVICE_ID));

    // The failure reaches the caller as an IOException, and its cause tells token expiry apart
    // from other errors.
    assertTrue(result.failure instanceof IOException);
    assertTrue(result.failure.getCause() instanceof TrustedTokenExpiredException);
  }

  @Test
  public void wrongPasswordFailsWithBadRequest() throws Exception {
    User user = Users.signUp(ctx);
    User attempt = new User();
    attempt.setUsername(user.getUsername());
    attempt.setPassword("wrong-password");
    attempt.setSignUpType("email");

    // This init form signs in with the given username and password, which do not match.
    Result<User> result = await(UserAccountSvc.init(ctx, url, user.getUsername(), "wrong-password")
        .signIn(attempt));

    assertTrue(result.failure instanceof IOException);
    assertTrue(result.failure.getCause() instanceof BadRequestException);
    // The exception message carries the server's "Bad credentials" text.
    assertTrue(result.failure.getMessage().contains("Bad credentials"));
  }

  @Test
  public void scalarBodiesAreReadAsPlainText() throws Exception {
    User user = Users.signUp(ctx);
    session().saveAccessToken(ctx, trustedToken(user));
    FolderSvcApi folders = FolderSvc.init(ctx, url);
    Folder folder = new Folder();
    folder.setName("Reading list");
    folder.setGroupId(10);
    folder.setDepth(1);

    // insertFolder answers with the new id as a Long, and existsFolder answers with the id of the
    // folder with that name.
    Long id = await(folders.insertFolder(user.getId(), DEVICE_ID, folder)).response.body();
    Long existing = await(folders.existsFolder(user.getId(), null, "Reading list")).response.body();
    String hasBookmarks = await(folders.hasFolderChildrenBookmarks(user.getId(), id)).response.body();

    assertTrue(id > 0);
    assertEquals(id, existing);
    // A boolean answer arrives as the text "false", not as a parsed value.
    assertEquals("false", hasBookmarks);
  }

  private UserSession session() {
    // The same session object the app's signed-in clients read from.
    return UserSessionManager.getInstance(ctx).getSession();
  }

  private AccessToken trustedToken(User user) throws Exception {
    Result<AccessToken> result = await(OAuthTokenSvc.init(url, "trusted-client", "")
        .getAccessToken("trusted-client", user.getUsername(), user.getPassword(), "password"));
    assertTrue(result.response.isSuccess());
    AccessToken token = result.response.body();
    // The client id is set on the token, and after a refresh the saved token still has to carry
    // it.
    token.setClientId("trusted-client");
    return token;
  }
}
