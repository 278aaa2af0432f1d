/*
 * Declares the Retrofit calls for a user's folders: listing by group and parent, an existence
 * check by parent and name, checks for child videos or bookmarks, and insert, update and delete.
 * The three checks pass only userId, while the list and the writes also pass deviceId.
 */
package com.torvodor.reader.endpoint;

import com.torvodor.reader.model.Folder;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface FolderSvcApi {
  
  public static final String API_VERSION = "v1";
  
  public static final String FOLDER_SVC_PATH = "/" + API_VERSION + "/folders";
  public static final String FOLDER_EXIST_PATH = "/" + API_VERSION + "/folders/exists";
  public static final String FOLDER_HAS_CHILDREN_VIDEO_PATH = "/" + API_VERSION + "/folders/hasChildrenVideos";
  public static final String FOLDER_HAS_CHILDREN_BOOKMARK_PATH = "/" + API_VERSION + "/folders/hasChildrenBookmarks";
 
  /**
   * A null groupId or parentId is left out of the query string by Retrofit rather than sent empty.
   */
  @GET(FOLDER_SVC_PATH)
  public Call<List<Folder>> getFolderList(
      @Query("userId") Long userId,
      @Query("deviceId") String deviceId,
      @Query("groupId") Integer groupId, 
      @Query("parentId") Long parentId);
  
  /**
   * Returns the answer as a Long, unlike the two has-children checks, which return a String.
   */
  @GET(FOLDER_EXIST_PATH)
  public Call<Long> existsFolder(
      @Query("userId") Long userId,
      @Query("parentId") Long parentId, 
      @Query("name") String name);
  
  @GET(FOLDER_HAS_CHILDREN_VIDEO_PATH)
  public Call<String> hasFolderChildrenVideos(
      @Query("userId") Long userId,
      @Query("folderId") Long folderId);
  
  @GET(FOLDER_HAS_CHILDREN_BOOKMARK_PATH)
  public Call<String> hasFolderChildrenBookmarks(
      @Query("userId") Long userId, 
      @Query("folderId") Long folderId);
  
  /**
   * Insert returns a Long, while update and delete return a String.
   */
  @POST(FOLDER_SVC_PATH)
  public Call<Long> insertFolder(
      @Query("userId") Long userId, 
      @Query("deviceId") String deviceId, 
      @Body Folder folder);
  
  @PUT(FOLDER_SVC_PATH)
  public Call<String> updateFolder(
      @Query("userId") Long userId, 
      @Query("deviceId") String deviceId, 
      @Body Folder folder);
  
  @DELETE(FOLDER_SVC_PATH)
  public Call<String> deleteFolder(
      @Query("userId") Long userId, 
      @Query("deviceId") String deviceId, 
      @Query("folderId") Long folderId);
}
