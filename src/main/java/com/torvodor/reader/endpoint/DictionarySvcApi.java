/*
 * Declares one Retrofit lookup of a dictionary word entry, with its id placed in the URL path and
 * its language pair sent as query parameters.
 */
package com.torvodor.reader.endpoint;

import com.torvodor.reader.model.WordEntry;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DictionarySvcApi {
  
  public static final String API_VERSION = "v1";
  
  public static final String DIC_SVC_PATH = "/"+API_VERSION+"/dics";
  /**
   * Retrofit replaces {entryId} with the URL-encoded entryId argument.
   */
  public static final String DIC_FIND_BY_ENTRY_ID_PATH = "/"+API_VERSION+"/dics/{entryId}";
  
  @GET(DIC_FIND_BY_ENTRY_ID_PATH)
  public Call<WordEntry> getWordEntry(
      @Path("entryId") String entryId,
      @Query("userId") Long userId,
      @Query("deviceId") String deviceId, 
      @Query("sourceLang") String sourceLang,
      @Query("targetLang") String targetLang);

}
