package com.torvodor.reader;

import android.content.Context;

import com.facebook.AccessToken;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;

import java.lang.reflect.Field;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The account state a test starts from, once the answers still on their way have landed.
 * Robolectric keeps static fields from test to test, while
 * each test gets a new application with empty preferences: so the session manager of an earlier
 * test, and the Facebook token the sign-in stand-in keeps in memory, are dropped here, as a new
 * start of the app would have neither.
 */
public final class Sessions {

  private Sessions() {
  }

  /** For a test class: the stub server is up, and each test starts and ends with no session. */
  public static TestRule signedOut() {
    return new ExternalResource() {
      @Override
      protected void before() throws Throwable {
        StubServer.ensureStarted();
        reset();
      }

      @Override
      protected void after() {
        try {
          reset();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    };
  }

  public static void reset() throws Exception {
    Calls.settle();
    Field instance = UserSessionManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    // under the lock that getInstance holds while it builds and opens the instance
    synchronized (UserSessionManager.class) {
      instance.set(null, null);
    }
    AccessToken.setCurrentAccessToken(null);
  }

  /**
   * The server's record of a user, as JSON (it holds more than the app's User reads), asked for
   * with the given access token; null when the server refuses it (HTTP status in the log).
   */
  public static JsonObject serverUser(Context ctx, User user, String accessToken) throws Exception {
    Request request = new Request.Builder()
        .url(AndroidUtil.getServiceUrl(ctx) + "/v1/users/findByUsername?username=" + user.getUsername()
            + "&deviceId=" + user.getUserDevice().getDeviceId())
        .header("Authorization", "Bearer " + accessToken)
        .build();
    Response response = new OkHttpClient().newCall(request).execute();
    String body = response.body().string();
    if (!response.isSuccessful()) {
      System.out.println("serverUser: " + response.code() + " " + body);
      return null;
    }
    return new JsonParser().parse(body).getAsJsonObject();
  }
}
