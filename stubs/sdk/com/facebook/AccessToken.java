// Stand-in for Facebook login's AccessToken. The current token lives in memory for the process,
// as the stand-in LoginManager sets it; it names the account that signed in.
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private static final long LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private final Date mExpires;
    final String mName;
    final String mEmail;

    public AccessToken(String token, String userId, String name, String email) {
        mToken = token;
        mUserId = userId;
        mName = name;
        mEmail = email;
        mExpires = new Date(System.currentTimeMillis() + LIFETIME_MILLIS);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Date getExpires() {
        return mExpires;
    }
}
