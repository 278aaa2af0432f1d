/*
 * Collects settings through chained setters, and build turns them into a Retrofit client whose
 * OkHttp client sends every request through OAuthHandler. The handler gets tokens from getToken,
 * which picks a source by signedIn. New tokens come from requestToken, which posts a form to
 * loginUrl with Basic client credentials on a separate client. The handler reads the builder's
 * fields each time it runs, so a setter called after build still changes later calls. Password
 * mode needs username and password; signed-in mode needs context.
 */
package com.torvodor.reader.lib.client.oauth;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.client.retrofit.HalConverterFactory;
import com.torvodor.reader.lib.client.retrofit.ToLongConverterFactory;
import com.torvodor.reader.lib.client.retrofit.ToStringConverterFactory;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

/**
 * Builds a Retrofit client whose calls carry an OAuth2 Bearer token.
 *
 * Without signedIn the token comes from the password grant at the login endpoint and is kept in
 * memory. With signedIn the saved trusted-client token is used, refreshed when it has expired and
 * saved back; when it can't be refreshed the call fails with TrustedTokenExpiredException.
 * Token failures reach onFailure as an IOException whose cause is BadRequestException (400) or
 * SecuredRestException (other codes), with the server's text as the message.
 */
public class SecuredRestBuilder {

  private static final String TAG = "SecuredRestBuilder";

  private Context context;
  private String loginUrl;
  private String username;
  private String password;
  private String clientId;
  /**
   * Defaults to empty, and requestToken also turns null into empty, so the Basic header is built
   * from a non-null secret.
   */
  private String clientSecret = "";
  private String endpoint;
  /**
   * Chooses getToken's source: false uses the password grant, true uses the session's saved token.
   */
  private boolean signedIn;
  /**
   * When set, build adds a HAL converter for this type ahead of Gson.
   */
  private Class<?> halResourceType;

  public SecuredRestBuilder setContext(Context context) {
    this.context = context;
    return this;
  }

  public SecuredRestBuilder setLoginEndpoint(String loginUrl) {
    this.loginUrl = loginUrl;
    return this;
  }

  public SecuredRestBuilder setUsername(String username) {
    this.username = username;
    return this;
  }

  public SecuredRestBuilder setPassword(String password) {
    this.password = password;
    return this;
  }

  public SecuredRestBuilder setClientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  public SecuredRestBuilder setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
    return this;
  }

  public SecuredRestBuilder setEndpoint(String endpoint) {
    this.endpoint = endpoint;
    return this;
  }

  public SecuredRestBuilder setSignedIn(boolean signedIn) {
    this.signedIn = signedIn;
    return this;
  }

  public SecuredRestBuilder setHalResouceType(Class<?> halResourceType) {
    this.halResourceType = halResourceType;
    return this;
  }

  public Retrofit build() {
    // Each build makes a new handler, so clients built from the same builder don't share a cached
    // password-grant token.
    OkHttpClient client = new OkHttpClient.Builder()
        .addInterceptor(new OAuthHandler()).build();

    // Retrofit asks converter factories in the order they were added and uses the first that
    // handles a type. Gson is added last, so it only gets types the others decline.
    Retrofit.Builder builder = new Retrofit.Builder().baseUrl(endpoint).client(client)
        .addConverterFactory(ToLongConverterFactory.create())
        .addConverterFactory(ToStringConverterFactory.create());
    if (halResourceType != null) {
      builder.addConverterFactory(HalConverterFactory.create(halResourceType));
    }
    return builder.addConverterFactory(GsonConverterFactory.create()).build();
  }

  /**
   * Adds the Bearer header to every call. On a 401 the token is renewed once and the call sent
   * again.
   */
  private class OAuthHandler implements Interceptor {

    /**
     * A separate client without this interceptor, so token requests get no Bearer header and no
     * 401 retry.
     */
    private final OkHttpClient tokenClient = new OkHttpClient();
    private final Gson gson = new Gson();
    /**
     * Cached password-grant token, used only when signedIn is false. getToken is synchronized, so
     * concurrent calls don't fetch it twice.
     */
    private AccessToken accessToken;

    @Override
    public Response intercept(Chain chain) throws IOException {
      // getToken(false) reuses any token that hasn't expired by its own clock; a 401 shows the
      // server rejected it anyway.
      Response response = chain.proceed(authorize(chain.request(), getToken(false)));
      if (response.code() != 401) {
        return response;
      }
      // The first response is closed before the retry so that its connection is released.
      response.body().close();

      // getToken(true) forces a new token: a fresh password grant, or a refresh when signedIn.
      response = chain.proceed(authorize(chain.request(), getToken(true)));
      if (response.code() == 401) {
        // A second 401 ends the call. The body becomes the message, and SecuredRestException
        // becomes the cause.
        String body = response.body().string();
        throw new IOException(body, new SecuredRestException(body));
      }
      return response;
    }

    private Request authorize(Request request, AccessToken token) {
      // header replaces any Authorization value already on the request.
      return request.newBuilder()
          .header("Authorization", "Bearer " + token.getAccessToken()).build();
    }

    private synchronized AccessToken getToken(boolean renew) throws IOException {
      if (!signedIn) {
        // A token is fetched when none is cached, when renewal is asked for, or when the cached
        // one has expired.
        if (accessToken == null || renew || isExpired(accessToken)) {
          accessToken = requestToken(new FormBody.Builder()
              .add("grant_type", "password")
              .add("username", username)
              .add("password", password)
              .add("client_id", clientId).build());
        }
        return accessToken;
      }

      // Signed-in mode caches nothing in the handler: every call reads the saved token from the
      // session.
      UserSession session = UserSessionManager.getInstance(context).getSession();
      AccessToken token = session.getAccessToken(context);
      if (token == null) {
        throw trustedTokenExpired("No saved access token");
      }
      if (renew || isExpired(token)) {
        if (token.getRefreshToken() == null) {
          throw trustedTokenExpired("No refresh token");
        }
        try {
          token = requestToken(new FormBody.Builder()
              .add("grant_type", "refresh_token")
              .add("refresh_token", token.getRefreshToken())
              .add("client_id", clientId).build());
        } catch (IOException e) {
          // A failure without a cause never reached the server: pass it on as it is.
          if (e.getCause() == null) throw e;
          throw trustedTokenExpired(e.getMessage());
        }
        // Only a refreshed token is saved back. A still-valid token is returned as read.
        session.saveAccessToken(context, token);
      }
      return token;
    }

    private boolean isExpired(AccessToken token) {
      // expiresIn is in seconds and timestamp in milliseconds, hence the * 1000. For example, a
      // token saved at 1,000,000 ms with expiresIn 3600 expires after 4,600,000 ms. A null
      // expiresIn never expires.
      return token.getExpiresIn() != null
          && token.getTimestamp() + token.getExpiresIn() * 1000 < System.currentTimeMillis();
    }

    private AccessToken requestToken(FormBody form) throws IOException {
      Request request = new Request.Builder().url(loginUrl)
          .header("Authorization", Credentials.basic(clientId, clientSecret == null ? "" : clientSecret))
          .post(form).build();
      // Runs synchronously on the calling thread, which is the intercepted call's thread.
      Response response = tokenClient.newCall(request).execute();
      // The body is read whole once, so the same string serves as the error message and as the
      // JSON to parse.
      String body = response.body().string();
      if (!response.isSuccessful()) {
        Log.e(TAG, "*** token request failed: " + response.code() + " - " + body);
        if (response.code() == 400) {
          throw new IOException(body, new BadRequestException(body));
        }
        throw new IOException(body, new SecuredRestException(body));
      }
      // clientId and timestamp are transient, so Gson leaves them unset. The timestamp set here is
      // the moment of receipt that isExpired counts from.
      AccessToken token = gson.fromJson(body, AccessToken.class);
      token.setClientId(clientId);
      token.setTimestamp(System.currentTimeMillis());
      return token;
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw
     * trustedTokenExpired(...).
     */
    private IOException trustedTokenExpired(String message) {
      return new IOException(message, new TrustedTokenExpiredException(message));
    }
  }
}
