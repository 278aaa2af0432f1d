/*
 * Declares Retrofit calls for sites: a paged list filtered by country and language, the same list
 * narrowed to one category, and a single site fetched by an id in the path.
 */
package com.torvodor.reader.endpoint;

import com.torvodor.reader.model.Site;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SiteSvcApi {
  
  public static final String API_VERSION = "v1";
  
  public static final String SITE_SVC_PATH = "/"+API_VERSION+"/sites";
  public static final String SITE_FIND_BY_CATEGORY_PATH = "/"+API_VERSION+"/sites/findByCategoryId";
  public static final String SITE_FIND_BY_SITE_ID_PATH = "/"+API_VERSION+"/sites/{siteId}";
  
  /**
   * limit and offset are Integer here, so passing null leaves paging out of the query.
   */
  @GET(SITE_SVC_PATH)
  public Call<List<Site>> getSiteList(
      @Query("userId") Long userId, 
      @Query("deviceId") String deviceId, 
      @Query("country") String country, 
      @Query("language") String language, 
      @Query("limit") Integer limit,
      @Query("offset") Integer offset);
  
  /**
   * categoryId is a primitive long and is always sent.
   */
  @GET(SITE_FIND_BY_CATEGORY_PATH)
  public Call<List<Site>> findByCategoryId(      
      @Query("userId") Long userId, 
      @Query("deviceId") String deviceId, 
      @Query("country") String country, 
      @Query("language") String language, 
      @Query("categoryId") long categoryId,
      @Query("limit") Integer limit,
      @Query("offset") Integer offset);
  
  /**
   * Sends only the site id, with no user or device parameters.
   */
  @GET(SITE_FIND_BY_SITE_ID_PATH)
  public Call<Site> getSite(
      @Path("siteId") Long siteId);
}
