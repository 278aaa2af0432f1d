/*
 * Builds a signed-in bookmark API client through SecuredRestBuilder. It logs in as trusted-client
 * at the endpoint's /oauth/token path and keeps the latest client in a static field.
 */
package com.torvodor.reader.endpoint;

import android.content.Context;

import com.torvodor.reader.lib.client.oauth.SecuredRestBuilder;

public class BookmarkSvc {
  
  private static BookmarkSvcApi svc_;
  
  public static synchronized BookmarkSvcApi init(Context ctx, String endpoint) {
    svc_ =
        new SecuredRestBuilder().setContext(ctx)
            .setSignedIn(true)
            .setLoginEndpoint(endpoint + "/oauth/token")
            .setClientId("trusted-client")
            .setEndpoint(endpoint).build().create(BookmarkSvcApi.class);

    return svc_;
  }

}
