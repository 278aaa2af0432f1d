/*
 * Keeps the signed-in user and OAuth token for the app, holding the user in memory and mirroring
 * it, the token and the purchased product into separate SharedPreferences files via AndroidUtil.
 * getUser returns the cached user or rebuilds it from preferences, and in both cases refreshes the
 * attached UserDevice with current device and app details. The sign-up type acts as the marker of
 * a stored user: without it the whole session is wiped. Owned-product data is split between its
 * own file and the user file, so the clear methods each touch different stores.
 */
package com.torvodor.reader.lib.auth;

import static com.torvodor.reader.lib.auth.UserPrefConsts.*;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.torvodor.reader.lib.client.oauth.AccessToken;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.util.DeviceIdentifier;

import java.util.Date;
import java.util.Locale;

/**
 * Manages user session.
 *
 */
public class UserSession {

  private static final String TAG = "UserSession";

  /**
   * The sign-in flag, session id and session type exist only in memory and are never persisted by
   * this class.
   */
  private boolean isSignedIn;                 // whether the user has signed in or not
  private String sessionId;
  private String sessionType;
  /**
   * Cached user; null until saveUser or a successful getUser, and reset by clearUser and clearAll.
   */
  private User user;                          // individual user account

  /**
   * Clears all user session data.
   *
   * @param context Context
   */
  public void clearAll(Context context) {
    isSignedIn = false;
    sessionId = null;
    sessionType = null;
    user = null;

    // clears Android SharedPreferences
    clearUser(context);
    clearAccessToken(context);
  }

  public boolean isSignedIn() {
    return isSignedIn;
  }

  public void setSignedIn(boolean isSignedIn) {
    this.isSignedIn = isSignedIn;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getSessionType() {
    return sessionType;
  }

  public void setSessionType(String sessionType) {
    this.sessionType = sessionType;
  }

  /**
   * Returns null when no user was saved; otherwise the same cached instance on every call, with
   * its device details rewritten each time.
   */
  public User getUser(Context context) {
    if (user != null) {
      setDeviceInformation(context, user);
      return user;
    }

    final String signUpType = AndroidUtil.getSharedPreferenceString(context, PREF_NAME_USER,
        PREF_KEY_USER_SIGNUP_TYPE, null);
    // A missing id reads as 0, so a user saved without an id comes back with id 0.
    final long id = AndroidUtil.getSharedPreferenceLong(context, PREF_NAME_USER, PREF_KEY_USER_ID,
        0);
    final String username = AndroidUtil.getSharedPreferenceString(context, PREF_NAME_USER,
        PREF_KEY_USERNAME, null);
    final String fullName = AndroidUtil.getSharedPreferenceString(context, PREF_NAME_USER,
        PREF_KEY_USER_FULL_NAME, null);
    final String email = AndroidUtil.getSharedPreferenceString(context, PREF_NAME_USER,
        PREF_KEY_USER_EMAIL, null);
    final String profileImageUrl = AndroidUtil.getSharedPreferenceString(context, PREF_NAME_USER,
        PREF_KEY_USER_PROFILE_IMAGE, null);

    Log.d(TAG, "*** signUpType = " + signUpType + ", username = " + username);

    // A missing sign-up type is treated as no stored user, and clearAll also drops the saved
    // access token.
    if (signUpType == null) {
      clearAll(context);
      return null;
    }

    if (user == null) {
      user = new User();
    }
    user.setSignUpType(signUpType);
    user.setId(id);
    user.setUsername(username);
    user.setFullName(fullName);
    user.setEmail(email);
    user.setProfileImageUrl(profileImageUrl);

    setDeviceInformation(context, user);

    return this.user;
  }

  /**
   * Static so a User from elsewhere can be filled the same way; returns the same object it was
   * given, or null for null.
   */
  public static final User setDeviceInformation(Context context, User user) {
    if (user == null) {
      return user;
    }

    UserDevice userDevice = user.getUserDevice();
    // An existing UserDevice is reused, so each call overwrites its fields rather than replacing
    // it.
    if (userDevice == null) {
      userDevice = new UserDevice();
    }

    userDevice.setUserId(user.getId());
    userDevice.setUsername(user.getUsername());
    userDevice.setDeviceId(DeviceIdentifier.getID(context));
    userDevice.setCountry(AndroidUtil.getUserCountry());
    userDevice.setLanguage(AndroidUtil.getUserLanguage(context));
    userDevice.setLastAccessIpAddress(AndroidUtil.getLocalIpAddress());
    userDevice.setDeviceType(AndroidUtil.isTablet(context) ? "tablet" : "phone");
    userDevice.setDeviceName(AndroidUtil.getDeviceName());
    userDevice.setScreenResolution(AndroidUtil.getScreenResolution(context));
    userDevice.setLocale(Locale.getDefault().toString());
    userDevice.setOs("android");
    userDevice.setOsVersionCode(Build.VERSION.SDK_INT);
    userDevice.setOsVersionName(Build.VERSION.RELEASE);
    // If package lookup fails, the error is logged and the two app-version fields keep whatever
    // they held before.
    try {
      userDevice.setAppVersionCode(AndroidUtil.getPackageInfo(context).versionCode);
      userDevice.setAppVersionName(AndroidUtil.getPackageInfo(context).versionName);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, e.getMessage(), e);
    }
    userDevice.setAppInstaller(AndroidUtil.getInstallerPackageName(context));
    userDevice.setReleasedAppStore(AndroidUtil.getReleasedInstallerPackageName(context));
    userDevice.setCarrier(AndroidUtil.getMobileCarrierName(context));

    user.setUserDevice(userDevice);

    return user;
  }

  /**
   * Caches the user even when null, so saveUser(null) empties the cache but leaves stored
   * preferences as they were; the sign-in flag is not changed.
   */
  public void saveUser(Context context, User user) {
    this.user = user;
    if (user == null) {
      return;
    }

    AndroidUtil.putSharedPreferenceString(context, PREF_NAME_USER, PREF_KEY_USER_SIGNUP_TYPE,
        user.getSignUpType());
    AndroidUtil.putSharedPreferenceLong(context, PREF_NAME_USER, PREF_KEY_USER_ID, user.getId());
    AndroidUtil.putSharedPreferenceString(context, PREF_NAME_USER, PREF_KEY_USERNAME, user
        .getUsername());
    AndroidUtil.putSharedPreferenceString(context, PREF_NAME_USER, PREF_KEY_USER_FULL_NAME, user
        .getFullName());
    AndroidUtil.putSharedPreferenceString(context, PREF_NAME_USER, PREF_KEY_USER_EMAIL, user
        .getEmail());
    AndroidUtil.putSharedPreferenceString(context, PREF_NAME_USER, PREF_KEY_USER_PROFILE_IMAGE,
        user.getProfileImageUrl());

    setDeviceInformation(context, user);
  }

  public void clearUser(Context context) {
    user = null;
    AndroidUtil.clearSharedPreference(context, PREF_NAME_USER);
  }

  /**
   * Builds a new AccessToken on each call, only when an access token string is stored; missing
   * expiry or timestamp read as 0.
   */
  public AccessToken getAccessToken(Context context) {
    final String accessToken = AndroidUtil.getSharedPreferenceString(context, PREF_NAME_OAUTH,
        PREF_KEY_OAUTH_ACCESS_TOKEN, null);
    final String refreshToken = AndroidUtil.getSharedPreferenceString(context, PREF_NAME_OAUTH,
        PREF_KEY_OAUTH_REFRESH_TOKEN, null);
    final String tokenType = AndroidUtil.getSharedPreferenceString(context, PREF_NAME_OAUTH,
        PREF_KEY_OAUTH_TOKEN_TYPE, null);
    final long expiresIn = AndroidUtil.getSharedPreferenceLong(context, PREF_NAME_OAUTH,
        PREF_KEY_OAUTH_EXPIRES_IN, 0);
    final String clientId = AndroidUtil.getSharedPreferenceString(context, PREF_NAME_OAUTH,
        PREF_KEY_OAUTH_CLIENT_ID, null);
    final long timestamp = AndroidUtil.getSharedPreferenceLong(context, PREF_NAME_OAUTH,
        PREF_KEY_OAUTH_TIMESTAMP, 0);

    AccessToken accessTokenObj = null;
    if (accessToken != null) {
      accessTokenObj = new AccessToken();
      accessTokenObj.setAccessToken(accessToken);
      accessTokenObj.setRefreshToken(refreshToken);
      accessTokenObj.setTokenType(tokenType);
      accessTokenObj.setExpiresIn(expiresIn);
      accessTokenObj.setClientId(clientId);
      accessTokenObj.setTimestamp(timestamp);
    }
    return accessTokenObj;
  }

  /**
   * Mutates the caller's token by stamping it with the current time in epoch milliseconds before
   * storing it.
   */
  public void saveAccessToken(Context context, AccessToken accessToken) {
    if (accessToken == null) {
      return;
    }
    accessToken.setTimestamp(new Date().getTime());

    AndroidUtil.putSharedPreferenceString(context, PREF_NAME_OAUTH, PREF_KEY_OAUTH_ACCESS_TOKEN,
        accessToken.getAccessToken());
    AndroidUtil.putSharedPreferenceString(context, PREF_NAME_OAUTH, PREF_KEY_OAUTH_REFRESH_TOKEN,
        accessToken.getRefreshToken());
    AndroidUtil.putSharedPreferenceString(context, PREF_NAME_OAUTH, PREF_KEY_OAUTH_TOKEN_TYPE,
        accessToken.getTokenType());
    // A null expiry leaves the previously stored value in place: after saving 3600 and then a
    // token with no expiry, getAccessToken still reports 3600.
    if (accessToken.getExpiresIn() != null) {
      AndroidUtil.putSharedPreferenceLong(context, PREF_NAME_OAUTH, PREF_KEY_OAUTH_EXPIRES_IN,
          accessToken.getExpiresIn());
    }
    AndroidUtil.putSharedPreferenceString(context, PREF_NAME_OAUTH, PREF_KEY_OAUTH_CLIENT_ID,
        accessToken.getClientId());
    AndroidUtil.putSharedPreferenceLong(context, PREF_NAME_OAUTH, PREF_KEY_OAUTH_TIMESTAMP,
        accessToken.getTimestamp());
  }

  public void clearAccessToken(Context context) {
    AndroidUtil.clearSharedPreference(context, PREF_NAME_OAUTH);
  }

  /**
   * A null sku stores nothing, not even the premium level.
   */
  public void saveOwnedProduct(Context context, String sku, int premiumLevel) {
    if (sku == null) {
      return;
    }

    Log.d(TAG, "*** saveOwnedProduct: sku = " + sku + ", premiumLevel = " + premiumLevel);
    AndroidUtil.putSharedPreferenceString(context, PREF_NAME_OWNED_PRODUCT,
        PREF_KEY_OWNED_PRODUCT_SKU, sku);
    // Written to the user file, so clearUser and clearAll remove it while the sku survives.
    AndroidUtil.putSharedPreferenceInt(context, PREF_NAME_USER, PREF_KEY_USER_PREMIUM_LEVEL,
        premiumLevel);
  }

  public String getOwnedProductSku(Context context) {
    return AndroidUtil.getSharedPreferenceString(context, PREF_NAME_OWNED_PRODUCT,
        PREF_KEY_OWNED_PRODUCT_SKU, null);
  }

  /**
   * Returns -1 when no premium level was saved; the sku is read only for the log line.
   */
  public int getPremiumLevel(Context context) {
    final String sku = getOwnedProductSku(context);
    final int premiumLevel = AndroidUtil.getSharedPreferenceInt(context, PREF_NAME_USER,
        PREF_KEY_USER_PREMIUM_LEVEL, -1);
    Log.d(TAG, "*** sku = " + sku + ", premiumLevel = " + premiumLevel);
    return premiumLevel;
  }

  public void clearOwnedProduct(Context context) {
    Log.d(TAG, "*** clearOwnedProduct");
    AndroidUtil.clearSharedPreference(context, PREF_NAME_OWNED_PRODUCT);
    // Removes just this key so the rest of the stored user stays intact.
    AndroidUtil.removeSharedPreference(context, PREF_NAME_USER, PREF_KEY_USER_PREMIUM_LEVEL);
  }
}
