/*
 * Declares the Retrofit contract for videos: a channel's video listing under /v1/channels/videos,
 * and the user's own video list under /v1/users/videos, where POST adds an entry and DELETE
 * removes one. Both listing calls page through results with limit and offset query parameters and
 * return a Call for the caller to run.
 */
package com.torvodor.reader.endpoint;

import com.torvodor.reader.model.UserVideo;
import com.torvodor.reader.model.Video;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The Video Service API interface.
 */
public interface VideoSvcApi {

	public static final String API_VERSION = "v1";
	
	
    /**
     * API_VERSION is spliced in, so this evaluates to "/v1/channels".
     */
    public static final String VIDEO_SVC_PATH = "/" + API_VERSION + "/channels";

    public final static String VIDEO_FIND_BY_CHANNEL_PATH = VIDEO_SVC_PATH + "/videos";

    public final static String USER_VIDEO_SVC_PATH = "/" + API_VERSION + "/users/videos";
    
    /**
     * Interface fields are implicitly public, static and final, so these two strings act as
     * constants even without the modifiers.
     */
    public String SEARCH_OPTION_DEFAULT = "default";
    
    public String SEARCH_OPTION_NO_FOLDER = "no_fold";

    /**
     * Retrofit writes the boolean and ints in their string form, for example
     * itemMapping=true&limit=20&offset=0.
     */
    @GET(VIDEO_FIND_BY_CHANNEL_PATH)
    public abstract Call<List<Video>> getVideoList(
    		@Query("userId") Long userId,
    		@Query("deviceId") String deviceId,
    		@Query("channelId") Long channelId,
    		@Query("itemMapping") boolean itemMapping,
    		@Query("limit") int limit,
    		@Query("offset") int offset);

    @GET(USER_VIDEO_SVC_PATH)
    public abstract Call<List<Video>> getUserVideoList(
    		@Query("userId") Long userId,
    		@Query("deviceId") String deviceId,
    		@Query("channelType") String channelType,
    		@Query("folderId") Long folderId,
    		@Query("searchOption") String searchOption,
    		@Query("limit") int limit,
    		@Query("offset") int offset);

    @POST(USER_VIDEO_SVC_PATH)
    public abstract Call<String> insertUserVideo(
    		@Query("userId") Long userId,
    		@Query("deviceId") String deviceId,
    		@Body UserVideo uservideo);

    /**
     * The video is identified by a String videoId in the query string, not by a request body.
     */
    @DELETE(USER_VIDEO_SVC_PATH)
    public abstract Call<String> deleteUserVideo(
    		@Query("userId") Long userId,
    		@Query("deviceId") String deviceId,
    		@Query("videoId") String videoId);

}
