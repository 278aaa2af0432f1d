/*
 * Declares the Retrofit calls for user accounts: sign-in, simple sign-in, sign-up and sign-out,
 * username checks and lookup, password-reset requests, profile, access and language updates, and
 * account deletion. Calls send data in one of three ways: as a User body, as form fields, or as
 * query and path parameters. The paths under /v1/users/{userId} take the id from the path.
 */
package com.torvodor.reader.endpoint;

import com.torvodor.reader.lib.auth.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserAccountSvcApi {
  
  public static final String API_VERSION = "v1";
  
  // user account
  public static final String USER_SVC_PATH = "/"+API_VERSION+"/users";
  public static final String USER_SIGN_IN_PATH = "/"+API_VERSION+"/users/signin";
  public static final String USER_SIGN_OUT_PATH = "/"+API_VERSION+"/users/signout";
  public static final String USER_SIGN_UP_PATH = "/"+API_VERSION+"/users/signup";
  public static final String USER_SIMPLE_SIGN_IN_PATH = "/"+API_VERSION+"/users/simpleSignin";
  public static final String USER_EXIST_BY_USERNAME_PATH = "/"+API_VERSION+"/users/existByUsername";
  public static final String USER_FIND_BY_USERNAME_PATH = "/"+API_VERSION+"/users/findByUsername";
  public static final String USER_DELETE_PATH = "/"+API_VERSION+"/users/delete";
  public static final String USER_REQ_PASSWORD_RESET_PATH = "/"+API_VERSION+"/users/requestPasswordReset";
  
  // user information
  public static final String USER_PROFILE_PATH = "/"+API_VERSION+"/users/{userId}/profile";  
  public static final String USER_LANGUAGE_PATH = "/"+API_VERSION+"/users/{userId}/language";
  public static final String USER_ACCESS_INFO_PATH = "/"+API_VERSION+"/users/{userId}/access";
  

  @POST(USER_SIGN_IN_PATH)
  public Call<User> signIn(@Body User user);
  
  @FormUrlEncoded
  @POST(USER_SIGN_OUT_PATH)
  public Call<String> signOut(
      @Field("userId") long userId, 
      @Field("deviceId") String deviceId);
  
  @POST(USER_SIGN_UP_PATH)
  public Call<String> signUp(@Body User user);
  
  @POST(USER_SIMPLE_SIGN_IN_PATH)
  public Call<User> simpleSignIn(@Body User user);
  
  @GET(USER_EXIST_BY_USERNAME_PATH)
  public Call<String> existByUsername(@Query("username") String username);
  
  @GET(USER_FIND_BY_USERNAME_PATH)
  public Call<User> findByUsername(
      @Query("username") String username, 
      @Query("deviceId") String deviceId);
  
  /**
   * Uses PUT with only the username in the query and no body.
   */
  @PUT(USER_REQ_PASSWORD_RESET_PATH)
  public Call<String> requestForPasswordReset(@Query("username") String username);
  
  /**
   * The userId argument fills the {userId} path segment, so user id 42 posts to
   * /v1/users/42/profile with the User as body.
   */
  @POST(USER_PROFILE_PATH)
  public Call<String> updateUserProfile(
      @Path("userId") long userId, 
      @Body User user);
  
  @POST(USER_ACCESS_INFO_PATH)
  public Call<String> updateUserAccessInfo(
      @Path("userId") long userId, 
      @Body User user);
  
  /**
   * Sends userId, deviceId and username as query parameters on USER_DELETE_PATH rather than on a
   * per-user path.
   */
  @DELETE(USER_DELETE_PATH)
  public Call<String> deleteUserAccount(
      @Query("userId") long userId,
      @Query("deviceId") String deviceId, 
      @Query("username") String username);
  
  /**
   * Mixes a path id with form fields: userId goes in the URL, while deviceId and language go in
   * the form body.
   */
  @FormUrlEncoded
  @POST(USER_LANGUAGE_PATH)
  public Call<String> updateUserLanguage(
      @Path("userId") long userId,
      @Field("deviceId") String deviceId,
      @Field("language") String language);
}
