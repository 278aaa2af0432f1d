// Stand-in for Naver login's OAuthLogin. It shows no screen and never reaches a network.
// startOauthLoginActivity signs in the account that the run names in the system property
// stub.naver.account=id,name,email (the name may hold spaces, not commas); without it the sign-in
// fails as cancelled by the user. Tokens and the account are kept in the app's preferences
// "stub.naver.login"; an access token lasts an hour and is then renewed with the refresh token.
// requestApi answers the profile URL (getUserProfile.xml) with the signed-in account as XML.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.util.UUID;

public class OAuthLogin {
    static final String ACCOUNT_PROPERTY = "stub.naver.account";
    private static final String PREFS = "stub.naver.login";
    private static final String PROFILE_URL_END = "/getUserProfile.xml";
    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000;

    private static OAuthLogin sInstance;

    private String mLastErrorCode;
    private String mLastErrorDesc;

    public static synchronized OAuthLogin getInstance() {
        if (sInstance == null) {
            sInstance = new OAuthLogin();
        }
        return sInstance;
    }

    /**
     * Every argument is ignored here; the real init keeps the client id, secret and name for later
     * sign-ins.
     */
    public void init(Context context, String clientId, String clientSecret, String clientName, String callbackIntent) {
    }

    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        final boolean success;
        String account = System.getProperty(ACCOUNT_PROPERTY);
        if (account == null || account.trim().isEmpty()) {
            mLastErrorCode = "user_cancel";
            mLastErrorDesc = "The user cancelled the sign-in.";
            success = false;
        } else {
            String[] parts = account.split(",", 3);
            prefs(activity).edit()
                    .putString("id", parts[0].trim())
                    .putString("name", parts.length > 1 ? parts[1].trim() : "")
                    .putString("email", parts.length > 2 ? parts[2].trim() : "")
                    .putString("refresh_token", UUID.randomUUID().toString())
                    .apply();
            newAccessToken(activity);
            mLastErrorCode = null;
            mLastErrorDesc = null;
            success = true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.run(success);
            }
        });
    }

    public OAuthLoginState getState(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getString("refresh_token", null) == null) return OAuthLoginState.NEED_LOGIN;
        if (prefs.getLong("expires_at", 0) <= System.currentTimeMillis()) return OAuthLoginState.NEED_REFRESH_TOKEN;
        return OAuthLoginState.OK;
    }

    public String getAccessToken(Context context) {
        if (getState(context) != OAuthLoginState.OK) return null;
        return prefs(context).getString("access_token", null);
    }

    /**
     * Returns at once with no network call; the real method reaches the server, so it must run off
     * the main thread.
     */
    public String refreshAccessToken(Context context) {
        if (prefs(context).getString("refresh_token", null) == null) return null;
        return newAccessToken(context);
    }

    public String requestApi(Context context, String accessToken, String url) {
        SharedPreferences prefs = prefs(context);
        if (accessToken == null || !accessToken.equals(getAccessToken(context)) || !url.endsWith(PROFILE_URL_END)) {
            return null;
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><data>"
                + "<result><resultcode>00</resultcode><message>success</message></result>"
                + "<response>"
                + "<id>" + xml(prefs.getString("id", "")) + "</id>"
                + "<nickname>" + xml(prefs.getString("name", "")) + "</nickname>"
                + "<email>" + xml(prefs.getString("email", "")) + "</email>"
                + "</response></data>";
    }

    public void logout(Context context) {
        prefs(context).edit().clear().apply();
    }

    /**
     * Always true here; the real method asks the server to delete the token and returns whether
     * that worked.
     */
    public boolean logoutAndDeleteToken(Context context) {
        logout(context);
        return true;
    }

    /**
     * A String here; the real method returns an OAuthErrorCode.
     */
    public String getLastErrorCode(Context context) {
        return mLastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return mLastErrorDesc;
    }

    private String newAccessToken(Context context) {
        String token = UUID.randomUUID().toString();
        prefs(context).edit()
                .putString("access_token", token)
                .putLong("expires_at", System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS)
                .apply();
        return token;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
