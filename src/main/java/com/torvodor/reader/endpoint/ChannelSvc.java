/*
 * Builds the channel API client through SecuredRestBuilder with ChannelsResource set as the HAL
 * resource type, in one of two modes. The anonymous mode logs in as normal-client, using one
 * decoded constant as both password and client secret; the signed-in mode logs in as
 * trusted-client. Each call replaces the client kept in the static field and returns it.
 */
package com.torvodor.reader.endpoint;

import android.content.Context;

import com.torvodor.reader.lib.client.oauth.SecuredRestBuilder;
import com.torvodor.reader.lib.util.DataMaskObfuscator;
import com.torvodor.reader.model.ChannelsResource;

public class ChannelSvc {
  
  private static ChannelSvcApi channelSvc_;
  
  public static synchronized ChannelSvcApi init(Context ctx, String endpoint) {
    channelSvc_ =
        new SecuredRestBuilder().setContext(ctx)
            .setLoginEndpoint(endpoint + "/oauth/token")
            .setUsername("normal-client")
            .setPassword(DataMaskObfuscator.decode("HXv2fyBmx0ShfI8vzReqozB2"))
            .setClientId("normal-client")
            .setClientSecret(DataMaskObfuscator.decode("HXv2fyBmx0ShfI8vzReqozB2"))
            .setEndpoint(endpoint)
            .setHalResouceType(ChannelsResource.class).build().create(ChannelSvcApi.class);

    return channelSvc_;
  }
  
  public static synchronized ChannelSvcApi init(Context ctx, String endpoint, boolean isUser) {
    // A false flag falls back to the two-argument normal-client setup, so only true reaches the
    // trusted-client build below.
    if (isUser == false) {
      return init(ctx, endpoint);
    }
    
    channelSvc_ =
        new SecuredRestBuilder().setContext(ctx)
            .setSignedIn(isUser)
            .setLoginEndpoint(endpoint + "/oauth/token")
            .setClientId("trusted-client")
            .setEndpoint(endpoint)
            .setHalResouceType(ChannelsResource.class).build().create(ChannelSvcApi.class);

    return channelSvc_;
  }

}
