/*
 * Builds a Retrofit client for OAuthTokenSvcApi in which every call carries the same Basic
 * credentials. init computes the header once, treating a null secret as empty. An interceptor
 * copies each request with that Authorization header set, replacing any existing one. Response
 * bodies are mapped by Gson.
 */
package com.torvodor.reader.lib.client.oauth;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

/**
 * Builds the token endpoint client. The client authenticates with HTTP Basic clientId:clientSecret.
 */
public class OAuthTokenSvc {

  public static synchronized OAuthTokenSvcApi init(String serverUrl, String clientId,
      String clientSecret) {
    final String credentials = Credentials.basic(clientId, clientSecret == null ? "" : clientSecret);
    OkHttpClient client = new OkHttpClient.Builder()
        .addInterceptor(new Interceptor() {
          @Override
          public Response intercept(Chain chain) throws IOException {
            // header replaces any Authorization value already on the request.
            return chain.proceed(chain.request().newBuilder()
                .header("Authorization", credentials).build());
          }
        }).build();

    return new Retrofit.Builder().baseUrl(serverUrl).client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(OAuthTokenSvcApi.class);
  }
}
