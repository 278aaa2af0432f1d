/*
 * Declares the Retrofit calls for a user's bookmarks: listing, lookup by URL, insert, update and
 * delete, all under /v1/users/bookmarks and all keyed by a userId query parameter. Each method
 * returns an unexecuted Call that the caller must run.
 */
package com.torvodor.reader.endpoint;

import com.torvodor.reader.model.Bookmark;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface BookmarkSvcApi {
  
  public static final String API_VERSION = "v1";
  
  public static final String BOOKMARK_SVC_PATH = "/"+API_VERSION+"/users/bookmarks";
  public static final String BOOKMARK_FIND_BY_URL_PATH = "/"+API_VERSION+"/users/bookmarks/findByUrl";
  
  /**
   * Values meant for the searchOption query parameter of getBookmarkList.
   */
  public static final String SEARCH_OPTION_DEFAULT = "default";
  public static final String SEARCH_OPTION_NO_FOLDER = "no_fold";
 
  /**
   * Pages with limit and offset, which are primitives and so are always sent. Retrofit leaves out
   * a query parameter whose value is null, so a null folderId or searchOption is dropped from the
   * URL.
   */
  @GET(BOOKMARK_SVC_PATH)
  public Call<List<Bookmark>> getBookmarkList(
      @Query("userId") Long userId, 
      @Query("deviceId") String deviceId, 
      @Query("folderId") Long folderId,
      @Query("searchOption") String searchOption,
      @Query("limit") int limit, 
      @Query("offset") int offset);
  
  
  @GET(BOOKMARK_FIND_BY_URL_PATH)
  public Call<Bookmark> findBookmarkByUrl(
      @Query("userId") Long userId, 
      @Query("url") String url);
  
  @POST(BOOKMARK_SVC_PATH)
  public Call<String> insertBookmark(
      @Query("userId") Long userId,
      @Query("deviceId") String deviceId,
      @Body Bookmark bookmark);
  
  @PUT(BOOKMARK_SVC_PATH)
  public Call<String> updateBookmark(
      @Query("userId") Long userId,
      @Query("deviceId") String deviceId,
      @Body Bookmark bookmark);
  
  @DELETE(BOOKMARK_SVC_PATH)
  public Call<String> deleteBookmark(
      @Query("userId") Long userId,
      @Query("deviceId") String deviceId,
      @Query("bookmarkId") Long bookmarkId);
  
}
