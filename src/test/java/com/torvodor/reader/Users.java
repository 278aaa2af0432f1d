package com.torvodor.reader;

import static com.torvodor.reader.Calls.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.torvodor.reader.endpoint.UserAccountSvc;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;

import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Email users of the stub server for tests: a new one each time. */
public final class Users {

  private Users() {
  }

  /** Signs a new email user up at the server, through the app's normal client. */
  public static User signUp(Context ctx) throws Exception {
    User user = new User();
    user.setUsername("u-" + UUID.randomUUID() + "@test.example");
    user.setPassword("secret-1");
    user.setEmail(user.getUsername());
    user.setFullName("Test User");
    user.setSignUpType("email");
    Calls.Result<String> result = await(UserAccountSvc.init(ctx, AndroidUtil.getSecuredServiceUrl(ctx)).signUp(user));
    assertTrue(result.response.isSuccess());
    user.setId(Long.parseLong(result.response.body()));
    return user;
  }

  /**
   * Signs a new email user up and in, as the app does after an email sign-in, and waits for the
   * session and for the app's ACTION_SIGNED_IN broadcast, which comes once the account data is in.
   */
  public static User signIn(final Context ctx) throws Exception {
    User user = signUp(ctx);
    UserSessionManager.getInstance(ctx).signedInWithEmail(ctx, new User(user));
    final UserSession session = UserSessionManager.getInstance(ctx).getSession();
    Calls.until("the signed-in session", new BooleanSupplier() {
      @Override
      public boolean getAsBoolean() {
        return session.isSignedIn() && session.getAccessToken(ctx) != null
            && session.getUser(ctx) != null && session.getUser(ctx).getId() > 0
            && signedInBroadcast();
      }
    });
    return user;
  }

  private static boolean signedInBroadcast() {
    for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if ("com.torvodor.reader.ACTION_SIGNED_IN".equals(intent.getAction())) {
        return true;
      }
    }
    return false;
  }
}
