/*
 * Declares Retrofit calls to upload, delete and download files under /v1/files. Upload and delete
 * wrap their answer in ResponseResources, while download returns the raw response body.
 */
package com.torvodor.reader.endpoint;

import com.torvodor.reader.lib.model.ResponseResources;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface FileSvcApi {
  public static final String API_VERSION = "v1";
  
  public static final String FILE_SVC_PATH = "/"+API_VERSION+"/files";
  public static final String FILE_UPLOAD_PATH = "/"+API_VERSION+"/files/upload";
  public static final String FILE_DELETE_PATH = "/"+API_VERSION+"/files/delete";
  public static final String FILE_DOWNLOAD_PATH = "/"+API_VERSION+"/files/download";
  
  /**
   * Sends a multipart form. The file part's name carries an extra quoted filename, so Retrofit's
   * Content-Disposition header reads name="file"; filename="user_profile_img". This marks that
   * part as a file rather than a plain field.
   */
  @Multipart
  @POST(FILE_UPLOAD_PATH)
  public Call<ResponseResources<String>> upload(
      @Part("type") String type,
      @Part("filename") String filename,
      @Part("file\"; filename=\"user_profile_img\" ") RequestBody file);

  @DELETE(FILE_DELETE_PATH)
  public Call<ResponseResources<String>> delete(
      @Query("type") String type, 
      @Query("filename") String filename);
  
  @GET(FILE_DOWNLOAD_PATH)
  public Call<ResponseBody> download(
      @Query("userId") Long userId, 
      @Query("deviceId") String deviceId, 
      @Query("fileKey") String fileKey);
}
