/*
 * Declares the single Retrofit call for the paged channel list at /v1/channels, whose body arrives
 * wrapped in ResponseResources.
 */
package com.torvodor.reader.endpoint;

import com.torvodor.reader.lib.model.ResponseResources;
import com.torvodor.reader.model.Channel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ChannelSvcApi {
  
  public static final String API_VERSION = "v1";
  
  public static final String CHANNEL_SVC_PATH = "/"+API_VERSION+"/channels";
  
  /**
   * Filters by country, language and channelType. limit and offset are primitives and are always
   * sent, while any null object argument is dropped from the query.
   */
  @GET(CHANNEL_SVC_PATH)
  public Call<ResponseResources<List<Channel>>> getChannelList(
      @Query("userId") Long userId, 
      @Query("deviceId") String deviceId,
      @Query("country") String country, 
      @Query("language") String language, 
      @Query("channelType") String channelType, 
      @Query("limit") int limit, 
      @Query("offset") int offset);
  
}
