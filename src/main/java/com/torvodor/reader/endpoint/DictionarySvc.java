/*
 * Builds the dictionary API client through SecuredRestBuilder in one of two modes. The anonymous
 * mode logs in as normal-client, using one decoded constant as both password and client secret;
 * the signed-in mode logs in as trusted-client. The chosen client replaces the one in the static
 * field and is returned.
 */
package com.torvodor.reader.endpoint;

import android.content.Context;

import com.torvodor.reader.lib.client.oauth.SecuredRestBuilder;
import com.torvodor.reader.lib.util.DataMaskObfuscator;

public class DictionarySvc {
  
  private static DictionarySvcApi dicSvc_;
  
  public static synchronized DictionarySvcApi init(Context ctx, String endpoint) {
    dicSvc_ =
        new SecuredRestBuilder().setContext(ctx)
            .setLoginEndpoint(endpoint + "/oauth/token")
            .setUsername("normal-client")
            .setPassword(DataMaskObfuscator.decode("HXv2fyBmx0ShfI8vzReqozB2"))
            .setClientId("normal-client")
            .setClientSecret(DataMaskObfuscator.decode("HXv2fyBmx0ShfI8vzReqozB2"))
            .setEndpoint(endpoint).build().create(DictionarySvcApi.class);
    
    return dicSvc_;
  }
  
  public static synchronized DictionarySvcApi init(Context ctx, String endpoint, boolean isUser) {
    // With isUser false the request goes to the normal-client setup, so the signed-in build runs
    // only for true.
    if (isUser == false) {
      return init(ctx, endpoint);
    }
    
    dicSvc_ =
        new SecuredRestBuilder().setContext(ctx)
            .setSignedIn(isUser)
            .setLoginEndpoint(endpoint + "/oauth/token")
            .setClientId("trusted-client")
            .setEndpoint(endpoint).build().create(DictionarySvcApi.class);
    
    return dicSvc_;
  }
}
