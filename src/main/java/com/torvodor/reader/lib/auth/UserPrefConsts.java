/*
 * Names the SharedPreferences files (PREF_NAME_*) and the keys stored inside them (PREF_KEY_*),
 * grouped into user profile, owned product, OAuth token and Facebook token sets. UserSession reads
 * and writes most of these by pairing a file name with a key, and clears whole files by name.
 */
package com.torvodor.reader.lib.auth;

/**
 * Android SharedPreference constants for user authentication.
 *
 */
public class UserPrefConsts {

  /**
   * The premium level key below lives in this file, not in the owned-product file, so clearing the
   * user file also drops it.
   */
  public static final String PREF_NAME_USER = "user";
  public static final String PREF_NAME_OWNED_PRODUCT = "owned.product";
  public static final String PREF_KEY_USER_SIGNUP_TYPE = "user.signup.type";
  public static final String PREF_KEY_USER_ID = "user.id";
  public static final String PREF_KEY_USERNAME = "user.username";
  public static final String PREF_KEY_USER_FULL_NAME = "user.full.name";
  public static final String PREF_KEY_USER_EMAIL = "user.email";
  public static final String PREF_KEY_USER_PROFILE_IMAGE = "user.profile.image";
  public static final String PREF_KEY_USER_PREMIUM_LEVEL = "user.premium.level";
  public static final String PREF_KEY_OWNED_PRODUCT_SKU = "owned.product.sku";

  /**
   * Token timestamp and expiry are stored as longs in this file.
   */
  public static final String PREF_NAME_OAUTH = "oauth";
  public static final String PREF_KEY_OAUTH_ACCESS_TOKEN = "oauth.access.token";
  public static final String PREF_KEY_OAUTH_REFRESH_TOKEN = "oauth.refresh.token";
  public static final String PREF_KEY_OAUTH_TOKEN_TYPE = "oauth.token.type";
  public static final String PREF_KEY_OAUTH_EXPIRES_IN = "oauth.expires.in";
  public static final String PREF_KEY_OAUTH_CLIENT_ID = "oauth.client.id";
  public static final String PREF_KEY_OAUTH_TIMESTAMP = "oauth.timestamp";

  public static final String PREF_NAME_FACEBOOK = "facebook";
  public static final String PREF_KEY_FACEBOOK_ACCESS_TOKEN = "facebook.access.token";
  public static final String PREF_KEY_FACEBOOK_ACCESS_TOKEN_EXPIRES =
      "facebook.access.token.expires";
}
