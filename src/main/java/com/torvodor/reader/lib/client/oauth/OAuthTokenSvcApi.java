/*
 * Declares a single call: a form-encoded POST to /oauth/token. Because of its leading slash,
 * Retrofit resolves it against the host of init's base URL, and Gson maps the JSON body to
 * AccessToken.
 */
package com.torvodor.reader.lib.client.oauth;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface OAuthTokenSvcApi {

  public static final String TOKEN_PATH = "/oauth/token";

  @FormUrlEncoded
  @POST(TOKEN_PATH)
  public Call<AccessToken> getAccessToken(
      @Field("client_id") String clientId,
      @Field("username") String username,
      @Field("password") String password,
      @Field("grant_type") String grantType);
}
