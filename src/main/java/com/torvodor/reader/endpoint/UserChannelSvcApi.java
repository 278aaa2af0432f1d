/*
 * Declares the Retrofit contract for a user's channel subscriptions and site list. Each method
 * maps one HTTP verb onto a path under /v1/users, sends identifiers as query parameters, and
 * returns a Call that the caller still has to execute or enqueue. The paths are built by joining
 * the constants, so a change to BASE_SVC_PATH moves every endpoint here.
 */
package com.torvodor.reader.endpoint;

import com.torvodor.reader.model.Channel;
import com.torvodor.reader.model.Site;
import com.torvodor.reader.model.UserChannel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * The User Channel Service API interface.
 */
public interface UserChannelSvcApi {

	public static final String API_VERSION = "v1";
	
	/**
	 * The version segment is written out literally, so changing API_VERSION does not move any of
	 * these paths.
	 */
	public static final String BASE_SVC_PATH = "/v1/users";

    public static final String USER_CHANNELS_PATH = BASE_SVC_PATH + "/channels";

    /**
     * Resolves to "/v1/users/channels/reorder".
     */
    public static final String USER_CHANNELS_REORDER_PATH = BASE_SVC_PATH + "/channels/reorder";
    
    public static final String USER_SITES_PATH = BASE_SVC_PATH + "/sites";
    
	@GET(USER_CHANNELS_PATH)
    public abstract Call<List<Channel>> getChannelList(
    		@Query("userId") Long userId,
    		@Query("deviceId") String deviceId,
    		@Query("channelType") String channelType);

	@POST(USER_CHANNELS_PATH)
	public abstract Call<String> subscribeChannel(
    		@Query("userId") Long userId,
    		@Body UserChannel userChannel);

	/**
	 * The new order travels as the request body, a list of channel ids; user, device and channel
	 * type stay in the query string.
	 */
	@PUT(USER_CHANNELS_REORDER_PATH)
	public abstract Call<String> reorderChannels(
    		@Query("userId") Long userId,
    		@Query("deviceId") String deviceId,
    		@Query("channelType") String channelType,
    		@Body List<Long> channelIds);
	
	/**
	 * The channel to drop is named only in the query string, and the DELETE request has no body.
	 */
	@DELETE(USER_CHANNELS_PATH)
    public abstract Call<String> unsubscribeChannel(
    		@Query("userId") Long userId,
    		@Query("deviceId") String deviceId,
    		@Query("channelId") Long channelId);
	
	@GET(USER_SITES_PATH)
    public abstract Call<List<Site>> getSiteChannelList(
    		@Query("userId") Long userId,
    		@Query("deviceId") String deviceId);

}
