/*
 * Keeps one process-wide sign-in state for the reader app across email, Facebook, Google and Naver
 * accounts, and tells registered listeners and broadcast receivers when it changes. getInstance
 * creates the singleton and runs open, which reads the stored OAuth token, builds the account
 * service if that token carries client ID "trusted-client", then asks each provider's refresh
 * method whether a session exists. A refresh that finds one marks the session signed in, sets its
 * provider flag and calls getUserAccountData, which fetches the server-side User, stores it and
 * notifies the UserSessionChangedListener map. saveAccessToken trades a user's credentials for a
 * token, rebuilds the account service and reruns the matching refresh. signOut either reports to
 * the server first or clears the provider and the local session directly.
 */
package com.torvodor.reader.lib.auth;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.torvodor.reader.activity.NaverAuthFragment;
import com.torvodor.reader.endpoint.UserAccountSvc;
import com.torvodor.reader.endpoint.UserAccountSvcApi;
import com.torvodor.reader.lib.client.oauth.AccessToken;
import com.torvodor.reader.lib.client.oauth.OAuthTokenSvc;
import com.torvodor.reader.lib.client.oauth.OAuthTokenSvcApi;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.util.DeviceIdentifier;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Singleton reached through getInstance, since the constructor is private; it owns the session
 * object, the provider flags and both listener registries.
 */
public class UserSessionManager {
    /**
     * Action codes carried from the refresh methods through getUserAccountData; CHECK_ACTION only
     * refreshes, while SIGNIN_ACTION also makes a successful account fetch broadcast
     * ACTION_SIGNED_IN.
     */
    public final static int CHECK_ACTION = 1;
    public final static int SIGNIN_ACTION = 2;

    private final static String TAG = "UserSessionManager";
    private final static int PROFILE_PIC_SIZE = 400;

    /**
     * Assigned only in getInstance and not cleared anywhere in this class, so every caller shares
     * the instance opened the first time.
     */
    private static UserSessionManager mInstance;

    /**
     * Set in open and sent with every account lookup and sign-out report; it is null until open
     * runs.
     */
    private String mDeviceId;

    /**
     * Account service used by getUserAccountData; it exists only once a "trusted-client" token has
     * been found in open or obtained in saveAccessToken, and while it is null account fetches are
     * skipped.
     */
    private UserAccountSvcApi mSvc;
    /**
     * Local session: stored user, access token and signed-in flag, read and written through the
     * Context handed to each call.
     */
    private UserSession mUserSession;

    /**
     * Provider flags set by the refresh and sign-in paths and cleared by the matching signOutFrom
     * method; signOut tests them in this order and handles only the first one that is true.
     */
    private boolean emailSessionOpened = false;
    private boolean facebookSessionOpened = false;
    private boolean googleSessionOpened = false;
    private boolean naverSessionOpened = false;

    /**
     * Rebuilt on every refreshGoogleSession; signOutFromGoogle and closeGoogleSession do nothing
     * while it is still null.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Listeners keyed by a caller-chosen string, so adding with an existing key replaces the
     * earlier listener. Weak references let a registered screen be collected without
     * unregistering; the notify loops skip entries whose target is gone, but such entries remain
     * in the map until removed by key.
     */
    private Map<String, WeakReference<UserSessionChangedListener>> mCallbackRefMap;
    /**
     * Same scheme for token listeners, which only saveAccessToken notifies.
     */
    private Map<String, WeakReference<AccessTokenObtainedListener>> mAccessTokenCallbackRefMap;


    /**
     * onUserSessionChanged fires after every account fetch, whether it succeeds or fails, and
     * together with onUserSignedOut on a local sign-out; onUserSignedInFailed fires when the token
     * request fails at the network level; onUserSignedOutFailed fires when the server sign-out
     * report fails.
     */
    public interface UserSessionChangedListener {
        void onUserSessionChanged(UserSession userSession);
        void onUserSignedInFailed(UserSession userSession, Throwable th);
        void onUserSignedOut(UserSession userSession);
        void onUserSignedOutFailed(UserSession userSession, Throwable th);
    }

    public interface AccessTokenObtainedListener {
        /**
         * On success targetLoginEnabled is true and the new token is passed; on any failure the
         * token is null and the flag is false.
         */
        void onAccessTokenObtained(User user, AccessToken accessToken, boolean targetLoginEnabled);
    }


    //////////////////////////////////////////////////////////
    ////// Initialization
    //////////////////////////////////////////////////////////

    private UserSessionManager() {
        // The session is created here but nothing is loaded into it; open does that, using the
        // first Context given to getInstance.
        mUserSession = new UserSession();

        mCallbackRefMap = new HashMap<String, WeakReference<UserSessionChangedListener>>();
        mAccessTokenCallbackRefMap = new HashMap<String, WeakReference<AccessTokenObtainedListener>>();
    }

    public void addCallbackContainer(String key, Object callbackContainer) {
        try {
            // The cast is the type check: a container that does not implement the interface fails
            // here and is rethrown with a message naming it.
            mCallbackRefMap.put(key, new WeakReference<UserSessionChangedListener>((UserSessionChangedListener) callbackContainer));
        } catch (final ClassCastException e) {
            throw new ClassCastException(callbackContainer.toString() + " must implement UserSessionChangedListener");
        }
    }

    public void removeCallbackContainer(String key) {
        mCallbackRefMap.remove(key);
    }

    public void addAccessTokenObtainedListener(String key, Object callbackContainer) {
        try {
            mAccessTokenCallbackRefMap.put(key, new WeakReference<AccessTokenObtainedListener>((AccessTokenObtainedListener) callbackContainer));
        } catch (final ClassCastException e) {
            throw new ClassCastException(callbackContainer.toString() + " must implement AccessTokenObtainedListener");
        }
    }

    public void removeAccessTokenObtainedListener(String key) {
        mAccessTokenCallbackRefMap.remove(key);
    }

    /**
     * Creates and opens the singleton under the class lock. If open throws, the error is only
     * logged and the partly opened instance is still kept and returned, so later calls do not
     * retry open. Contexts passed after the first call are ignored.
     */
    public static synchronized UserSessionManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UserSessionManager();
            try {
                mInstance.open(context);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return mInstance;
    }

    public void open(Context context) throws Exception {
        Log.d(TAG, "*** open");

        // A guard only: getInstance assigns mInstance before calling open, so this fires only if
        // open is called some other way.
        if (mInstance == null) {
            throw new Exception("UserSessionManager instance is null!");
        }

        // Read before the refresh calls below because each of them passes mDeviceId into the
        // account lookup.
        mDeviceId = DeviceIdentifier.getID(context);

        // Get the access token and init its services
        AccessToken accessToken = mUserSession.getAccessToken(context);
        // A missing token, or one with any other client ID, leaves the session not marked signed
        // in here and mSvc null, so the refreshes below fetch nothing from the server.
        // saveAccessToken tags each token it stores with this ID so that the next open accepts it.
        if (accessToken != null && accessToken.getClientId().equals("trusted-client")) {
            mUserSession.setSignedIn(true);

            mSvc = UserAccountSvc.init(context, getApiServiceUrl(context), true);
        } else {
            Log.d(TAG, "*** UserAccountSvc is not initialized(null) because the access token is null!!!");
        }

        // Every refresh runs and none stops the others, so more than one provider flag can end up
        // set; signOut then acts only on the first in email, Facebook, Google, Naver order.
        refreshEmailSession(context, CHECK_ACTION);
        refreshFacebookSession(context, CHECK_ACTION);
        refreshGoogleSession(context, CHECK_ACTION);
        refreshNaverSession(context, CHECK_ACTION);
    }


    private static String getApiServiceUrl(Context context) {
        return AndroidUtil.getServiceUrl(context);
    }


    public boolean isSignedIn() {
        return mUserSession.isSignedIn();
    }

    /**
     * Returns the very object the manager mutates, so a caller holding it sees later sign-ins and
     * sign-outs.
     */
    public UserSession getSession() {
        return mUserSession;
    }

    /**
     * Picks the first open provider. With a stored user and callRemote true it only sends the
     * server report, and local state is cleared later if the server answers with success; with
     * callRemote false it clears at once. With no stored user it clears locally even when
     * callRemote is true, as there is no user ID to report. When no flag is set it does nothing.
     */
    public void signOut(final Context context, boolean callRemote) {
        Log.d(TAG, "*** signOut");

        User user = getSession().getUser(context);

        if (emailSessionOpened) {
            if (user == null) {
                signOutFromEmail(context);
                return;
            }

            String signUpType = user.getSignUpType();
            long userId = user.getId();

            if (callRemote) {
                // After the report, the provider that gets cleared is chosen from the stored
                // user's sign-up type rather than from the flag that led here.
                reportSignOutToServer(context, signUpType, userId, mDeviceId);
            } else {
                signOutFromEmail(context);
            }
        } else if (facebookSessionOpened) {
            if (user == null) {
                signOutFromFacebook(context);
                return;
            }

            String signUpType = user.getSignUpType();
            long userId = user.getId();

            if (callRemote) {
                reportSignOutToServer(context, signUpType, userId, mDeviceId);
            } else {
                signOutFromFacebook(context);
            }
        } else if (googleSessionOpened) {
            if (user == null) {
                signOutFromGoogle(context);
                return;
            }

            String signUpType = user.getSignUpType();
            long userId = user.getId();

            if (callRemote) {
                reportSignOutToServer(context, signUpType, userId, mDeviceId);
            } else {
                signOutFromGoogle(context);
            }
        } else if (naverSessionOpened) {
            if (user == null) {
                signOutFromNaver(context);
                return;
            }

            String signUpType = user.getSignUpType();
            long userId = user.getId();

            if (callRemote) {
                reportSignOutToServer(context, signUpType, userId, mDeviceId);
            } else {
                signOutFromNaver(context);
            }
        }
    }

    public void saveUser(Context context, User user) {
        mUserSession.saveUser(context, user);
    }

    /**
     * Returns at once when mSvc is null. On success the server User replaces the stored one and
     * listeners are told; on an HTTP error or a network failure the locally stored user is kept,
     * setDeviceInformation is applied to it, and listeners still get onUserSessionChanged, so that
     * callback alone does not tell success from failure.
     */
    public void getUserAccountData(final Context context, String username, String deviceId, final int action) {
        if (mSvc == null) return;

        Call<User> call = mSvc.findByUsername(username, deviceId);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response) {
                if (response.isSuccess()) {
                    User user = response.body();
                    Log.d(TAG, "*** getUserAccountData: signUpType = " + user.getSignUpType()
                            + ", username = " + user.getUsername()
                            + ", attributes = " + user.getAttributes());

                    // Stored before the listeners run, so a listener reading getSession inside
                    // onUserSessionChanged sees the fetched user.
                    saveUser(context, user);

                    // Notify UI(s) of successful sign-in
                    if (mCallbackRefMap.size() > 0) {
                        for (Iterator<WeakReference<UserSessionChangedListener>> iterator = mCallbackRefMap.values().iterator(); iterator.hasNext(); ) {
                            WeakReference<UserSessionChangedListener> iterCallbackRef = iterator.next();
                            if (iterCallbackRef.get() != null)
                                iterCallbackRef.get().onUserSessionChanged(mUserSession);
                        }
                    }
                    // Only sign-in actions broadcast; the CHECK_ACTION refreshes started by open
                    // reach only the registered listeners.
                    if (action == SIGNIN_ACTION) {
                        // Send the signed-in event
                        Intent intent = new Intent("com.torvodor.reader.ACTION_SIGNED_IN");
                        context.sendBroadcast(intent);
                    }
                } else {
                    String status = response.code() + " - " + response.message();
                    try {
                        // Reading the error body can throw IOException; it is swallowed so the
                        // fallback below still runs.
                        Log.e(TAG, "*** RetrofitError: getUserAccountData() - " + status + ": " + response.errorBody().string());
                    } catch (IOException e) {}

                    User user = mUserSession.getUser(context);
                    UserSession.setDeviceInformation(context, user);

                    // Notify UI(s) of the session change
                    if (mCallbackRefMap.size() > 0) {
                        for (Iterator<WeakReference<UserSessionChangedListener>> iterator = mCallbackRefMap.values().iterator(); iterator.hasNext(); ) {
                            WeakReference<UserSessionChangedListener> iterCallbackRef = iterator.next();
                            if (iterCallbackRef.get() != null)
                                iterCallbackRef.get().onUserSessionChanged(mUserSession);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: getUserAccountData() - onFailure - " + t.getMessage(), t);

                User user = mUserSession.getUser(context);
                UserSession.setDeviceInformation(context, user);

                // Notify UI(s) of the session change
                if (mCallbackRefMap.size() > 0) {
                    for (Iterator<WeakReference<UserSessionChangedListener>> iterator = mCallbackRefMap.values().iterator(); iterator.hasNext(); ) {
                        WeakReference<UserSessionChangedListener> callbackRef = iterator.next();
                        if (callbackRef.get() != null)
                            callbackRef.get().onUserSessionChanged(mUserSession);
                    }
                }
            }
        });
    }

    /**
     * Requests an OAuth token with the password grant under client "trusted-client", using the
     * user's username and password. A null user, or a sign-up type other than email, facebook,
     * google or naver, returns without a request. On success the token is tagged, stored, mSvc is
     * rebuilt, the matching refresh runs with the same action (which fetches account data again),
     * and token listeners receive the token.
     */
    public void saveAccessToken(final Context context, final User user, final int action) {
        if (user == null) return;

        OAuthTokenSvcApi oauthSvc = null;

        String apiServiceUrl = getApiServiceUrl(context);
        if (user.getSignUpType().equals("email")) {
            oauthSvc = OAuthTokenSvc.init(apiServiceUrl, "trusted-client", "");
        } else if (user.getSignUpType().equals("facebook")
                || user.getSignUpType().equals("google")
                || user.getSignUpType().equals("naver")) {
            oauthSvc = OAuthTokenSvc.init(apiServiceUrl, "trusted-client", "");
        }
        if (oauthSvc == null) return;

        Call<AccessToken> call = null;

        if (user.getSignUpType().equals("email")) {
            call = oauthSvc.getAccessToken("trusted-client", user.getUsername(), user.getPassword(), "password");
        } else if (user.getSignUpType().equals("facebook")
                || user.getSignUpType().equals("google")
                || user.getSignUpType().equals("naver")) {
            call = oauthSvc.getAccessToken("trusted-client", user.getUsername(), user.getPassword(), "password");
        }
        if (call == null) return;

        call.enqueue(new Callback<AccessToken>() {
            @Override
            public void onResponse(Response<AccessToken> response) {
                if (response.isSuccess()) {
                    AccessToken accessToken = response.body();
                    // The tag is what lets open accept this stored token on the next start.
                    accessToken.setClientId("trusted-client");
                    Log.d(TAG, "*** saveAccessToken: signUpType = " + user.getSignUpType());

                    mUserSession.saveAccessToken(context, accessToken);
                    // Rebuilt after the token is stored; on a first sign-in mSvc was still null,
                    // and the refresh below needs it to fetch account data.
                    mSvc = UserAccountSvc.init(context, getApiServiceUrl(context), true);

                    if (user != null) {
                        if (user.getSignUpType().equals("email")) {
                            refreshEmailSession(context, action);
                        } else if (user.getSignUpType().equals("facebook")) {
                            refreshFacebookSession(context, action);
                        } else if (user.getSignUpType().equals("google")) {
                            refreshGoogleSession(context, action);
                        } else if (user.getSignUpType().equals("naver")) {
                            refreshNaverSession(context, action);
                        }
                    }

                    if (mAccessTokenCallbackRefMap.size() > 0) {
                        for (Iterator<WeakReference<AccessTokenObtainedListener>> iterator = mAccessTokenCallbackRefMap.values().iterator(); iterator.hasNext(); ) {
                            WeakReference<AccessTokenObtainedListener> iterCallbackRef = iterator.next();
                            if (iterCallbackRef.get() != null)
                                iterCallbackRef.get().onAccessTokenObtained(user, accessToken, true);
                        }
                    }
                } else {
                    // An HTTP error only reaches token listeners, with a null token; the session
                    // is not signed out and session listeners are not called.
                    String status = response.code() + " - " + response.message();
                    try {
                        Log.e(TAG, "*** RetrofitError: saveAccessToken - " + status + ": " + response.errorBody().string());
                    } catch (IOException e) {}

                    if (mAccessTokenCallbackRefMap.size() > 0) {
                        for (Iterator<WeakReference<AccessTokenObtainedListener>> iterator = mAccessTokenCallbackRefMap.values().iterator(); iterator.hasNext(); ) {
                            WeakReference<AccessTokenObtainedListener> iterCallbackRef = iterator.next();
                            if (iterCallbackRef.get() != null)
                                iterCallbackRef.get().onAccessTokenObtained(user, null, false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A network failure goes further than an HTTP error: signOut runs with callRemote
                // true, then session listeners get onUserSignedInFailed and token listeners a null
                // token. If signOut sent a server report, the local clear happens only when it
                // answers, so these callbacks can arrive first.
                Log.e(TAG, "*** RetrofitError: saveAccessToken - onFailure - " + t.getMessage(), t);

                signOut(context, true);

                if (mCallbackRefMap.size() > 0) {
                    for (Iterator<WeakReference<UserSessionChangedListener>> iterator = mCallbackRefMap.values().iterator(); iterator.hasNext(); ) {
                        WeakReference<UserSessionChangedListener> callbackRef = iterator.next();
                        if (callbackRef.get() != null)
                            callbackRef.get().onUserSignedInFailed(mUserSession, t);
                    }
                }

                // Notify UI(s) of failed access token
                if (mAccessTokenCallbackRefMap.size() > 0) {
                    for (Iterator<WeakReference<AccessTokenObtainedListener>> iterator = mAccessTokenCallbackRefMap.values().iterator(); iterator.hasNext(); ) {
                        WeakReference<AccessTokenObtainedListener> iterCallbackRef = iterator.next();
                        if (iterCallbackRef.get() != null)
                            iterCallbackRef.get().onAccessTokenObtained(user, null, false);
                    }
                }
            }
        });
    }

    /**
     * True only when the session is marked signed in and a token is stored; each caller invokes it
     * right after setSignedIn(true), so there it amounts to checking and logging whether a token
     * exists.
     */
    private boolean checkAccessToken(Context context) {
        if (isSignedIn() && mUserSession.getAccessToken(context) == null) {
            Log.e(TAG, "*** Oops! Signed-in user, but no access token!!!");
            return false;
        } else if (isSignedIn() && mUserSession.getAccessToken(context) != null) {
            Log.e(TAG, "*** Ok! There exists the access token!!!");
            return true;
        }
        return false;
    }

    /**
     * Uses its own service from the two-argument init rather than mSvc. A successful reply clears
     * the provider matching signUpType; an unknown type clears nothing. An HTTP error or a network
     * failure leaves local state untouched and gives listeners onUserSignedOutFailed, with the
     * "code - message" text wrapped in an Exception for HTTP errors.
     */
    private void reportSignOutToServer(final Context context, final String signUpType, long userId, String deviceId) {
        UserAccountSvcApi userAccountSvc = UserAccountSvc.init(context, getApiServiceUrl(context));
        if (userAccountSvc == null) return;

        Call<String> call = userAccountSvc.signOut(userId, deviceId);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    if (signUpType.equals("email")) {
                        signOutFromEmail(context);
                    } else if (signUpType.equals("facebook")) {
                        signOutFromFacebook(context);
                    } else if (signUpType.equals("google")) {
                        signOutFromGoogle(context);
                    } else if (signUpType.equals("naver")) {
                        signOutFromNaver(context);
                    }
                } else {
                    String status = response.code() + " - " + response.message();
                    try {
                        Log.e(TAG, "*** RetrofitError: reportSignOutToServer - " + status + ": " + response.errorBody().string());
                    } catch (IOException e) {}

                    // Notify UI(s) of failed sign-out
                    if (mCallbackRefMap.size() > 0) {
                        for (Iterator<WeakReference<UserSessionChangedListener>> iterator = mCallbackRefMap.values().iterator(); iterator.hasNext(); ) {
                            WeakReference<UserSessionChangedListener> callbackRef = iterator.next();
                            if (callbackRef.get() != null)
                                callbackRef.get().onUserSignedOutFailed(mUserSession, new Exception(status));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: reportSignOutToServer - onFailure - " + t.getMessage(), t);

                // Notify UI(s) of failed sign-out
                if (mCallbackRefMap.size() > 0) {
                    for (Iterator<WeakReference<UserSessionChangedListener>> iterator = mCallbackRefMap.values().iterator(); iterator.hasNext(); ) {
                        WeakReference<UserSessionChangedListener> callbackRef = iterator.next();
                        if (callbackRef.get() != null)
                            callbackRef.get().onUserSignedOutFailed(mUserSession, t);
                    }
                }
            }
        });
    }


    //////////////////////////////////////////////////////////
    ////// Email
    //////////////////////////////////////////////////////////

    public void signedInWithEmail(Context context, User user) {
        // The user is stored before the token request; saveAccessToken takes the credentials from
        // this user and, on success, calls refreshEmailSession with SIGNIN_ACTION.
        emailSessionOpened = true;

        mUserSession.saveUser(context, user);
        saveAccessToken(context, user, SIGNIN_ACTION);
    }

    public void refreshEmailSession(Context context, int action) {
        if (context == null) return;

        // An email session is recognised from stored preferences alone: sign-up type "email" and a
        // username that is not blank. A missing value or a whitespace-only username leaves flags
        // and session unchanged.
        String signUpType = AndroidUtil.getSharedPreferenceString(context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_SIGNUP_TYPE, null);
        String username = AndroidUtil.getSharedPreferenceString(context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USERNAME, null);

        if (signUpType != null && signUpType.equals("email") && username != null && !username.trim().equals("")) {
            emailSessionOpened = true;

            mUserSession.setSignedIn(true);
            checkAccessToken(context);

            Log.d(TAG, "*** emailSessionOpened? " + emailSessionOpened);

            getUserAccountData(context, username, mDeviceId, action);
        }
    }

    /**
     * Clears the flag and the whole local session, gives each live listener onUserSessionChanged
     * and then onUserSignedOut, and broadcasts ACTION_SIGNED_OUT; the other provider sign-outs
     * follow the same order.
     */
    private void signOutFromEmail(Context context) {
        emailSessionOpened = false;

        mUserSession.clearAll(context);

        // Notify UI(s) of successful sign-out
        if (mCallbackRefMap.size() > 0) {
            for (Iterator<WeakReference<UserSessionChangedListener>> iterator = mCallbackRefMap.values().iterator(); iterator.hasNext(); ) {
                WeakReference<UserSessionChangedListener> callbackRef = iterator.next();
                if (callbackRef.get() != null) {
                    callbackRef.get().onUserSessionChanged(mUserSession);
                    callbackRef.get().onUserSignedOut(mUserSession);
                }
            }
        }

        // Send the signed-out event
        Intent intent = new Intent("com.torvodor.reader.ACTION_SIGNED_OUT");
        context.sendBroadcast(intent);
    }


    //////////////////////////////////////////////////////////
    ////// Facebook
    //////////////////////////////////////////////////////////

    public void refreshFacebookSession(Context context, int action) {
        if (context == null) return;

        String signUpType = AndroidUtil.getSharedPreferenceString(context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USER_SIGNUP_TYPE, null);
        String username = AndroidUtil.getSharedPreferenceString(context, UserPrefConsts.PREF_NAME_USER, UserPrefConsts.PREF_KEY_USERNAME, null);

        // The stored Facebook sign-up is checked first; only when it does not match is the SDK
        // asked, initialising it on demand.
        if (
                (signUpType != null && signUpType.equals("facebook"))
                        && (username != null && !username.trim().equals(""))
                ) {
            Log.d(TAG, "*** Facebook login = true");
            facebookSessionOpened = true;

            mUserSession.setSignedIn(true);
            checkAccessToken(context);

            getUserAccountData(context, username, mDeviceId, action);
        } else {
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(context);
            }

            com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                facebookSessionOpened = true;

                mUserSession.setSignedIn(true);

                // A live SDK token maps to the server username by prefixing "f_": a Facebook user
                // ID of 12345 becomes "f_12345". Unlike the stored-preference branch, no token
                // check runs here.
                username = "f_" + accessToken.getUserId();
                getUserAccountData(context, username, mDeviceId, action);

                Log.d(TAG, "*** Facebook login just now = true");
            } else {
                Log.d(TAG, "*** Facebook login = false");
            }
        }
    }

    /**
     * Reads a Graph API user object and fetches the server account for "f_" plus the ID. getString
     * throws on any missing field, and that is caught and logged, so no fetch happens. A null
     * response does nothing.
     */
    private void getFacebookUserData(final Context context, JSONObject user, GraphResponse response, int action) {
        if (response != null) {
            try {
                String id = user.getString("id");
                String name = user.getString("name");
                String first_name = user.getString("first_name");
                String last_name = user.getString("last_name");
                String email = user.getString("email");

                StringBuilder fullName = new StringBuilder();
                // Joins the non-empty names with one space: "Ann" and "Lee" give "Ann Lee"; "Ann"
                // and "" give "Ann".
                if (first_name != null && !first_name.equals("")) {
                    fullName.append(first_name);
                }
                if (last_name != null && !last_name.equals("")) {
                    if (fullName.length() > 0) fullName.append(" ");
                    fullName.append(last_name);
                }

                String profileImageUrl = "https://graph.facebook.com/" + id + "/picture?type=large";

                Log.e(TAG, "*** Facebook user [id: " + id + ", name: " + first_name + ", first_name: " + first_name
                        + ", last_name: " + last_name + ", email: " + email + ", profileImageUrl: " + profileImageUrl
                        + "]");

                String username = "f_" + id;

                User u = new User();
                u.setSignUpType("facebook");
                u.setUsername(username);
                u.setFullName(fullName.toString());
                u.setEmail(email);
                u.setProfileImageUrl(profileImageUrl);

                getUserAccountData(context, username, mDeviceId, action);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Ends the SDK login, initialising the SDK first if needed, and clears the Facebook preference
     * file before the shared local clear, listener callbacks and broadcast.
     */
    private void signOutFromFacebook(Context context) {
        Log.d(TAG, "*** signOutFromFacebook");
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context);
        }
        LoginManager.getInstance().logOut();

        AndroidUtil.clearSharedPreference(context, UserPrefConsts.PREF_NAME_FACEBOOK);
        facebookSessionOpened = false;

        mUserSession.clearAll(context);

        // Notify UI(s) of successful sign-out
        if (mCallbackRefMap.size() > 0) {
            for (Iterator<WeakReference<UserSessionChangedListener>> iterator = mCallbackRefMap.values().iterator(); iterator.hasNext(); ) {
                WeakReference<UserSessionChangedListener> callbackRef = iterator.next();
                if (callbackRef.get() != null) {
                    callbackRef.get().onUserSessionChanged(mUserSession);
                    callbackRef.get().onUserSignedOut(mUserSession);
                }
            }
        }

        // Send the signed-out event
        Intent intent = new Intent("com.torvodor.reader.ACTION_SIGNED_OUT");
        context.sendBroadcast(intent);
    }

    /**
     * Ends only the SDK login and its preferences; the flag, the local session and the listeners
     * are left as they were.
     */
    public void closeFacebookSession(Context context) {
        Log.d(TAG, "*** closeFacebookSession");

        LoginManager.getInstance().logOut();
        AndroidUtil.clearSharedPreference(context, UserPrefConsts.PREF_NAME_FACEBOOK);
    }


    //////////////////////////////////////////////////////////
    ////// Google
    //////////////////////////////////////////////////////////

    public void refreshGoogleSession(Context context, int action) {
        // Unlike the email and Facebook checks this ignores stored preferences and relies on the
        // last account Google Sign-In knows on the device. The client is built before that check,
        // so a later signOutFromGoogle has it even when no account is found.
        if (context == null) return;

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) {
            googleSessionOpened = true;

            mUserSession.setSignedIn(true);
            checkAccessToken(context);

            getGoogleUserData(context, action, account);
        }
    }

    private void getGoogleUserData(Context context, int action, GoogleSignInAccount account) {
        try {
            String id = account.getId();
            String name = account.getDisplayName();
            String nickname = account.getDisplayName();

            Log.e(TAG, "*** Google user [id: " + id + ", name: " + name + ", nickname: " + nickname
                    + ", email: " + account.getEmail() + ", image: " + (account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null)
                    + "]");

            // The server username is "g_" plus the Google account ID, e.g. "g_987"; an exception
            // here is printed and the fetch skipped.
            String username = "g_" + id;
            getUserAccountData(context, username, mDeviceId, action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depends on a client from an earlier refreshGoogleSession; without one it does nothing, and
     * the flag and local session stay as they were. The Google sign-out call is not awaited; the
     * local clear proceeds at once.
     */
    private void signOutFromGoogle(Context context) {
        Log.d(TAG, "*** Signed out from Google ");

        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();

            googleSessionOpened = false;
            mUserSession.clearAll(context);

            // Notify UI(s) of successful sign-out
            if (mCallbackRefMap.size() > 0) {
                for (Iterator<WeakReference<UserSessionChangedListener>> iterator = mCallbackRefMap.values().iterator(); iterator.hasNext(); ) {
                    WeakReference<UserSessionChangedListener> callbackRef = iterator.next();
                    if (callbackRef.get() != null) {
                        callbackRef.get().onUserSessionChanged(mUserSession);
                        callbackRef.get().onUserSignedOut(mUserSession);
                    }
                }
            }

            // Send the signed-out event
            Intent intent = new Intent("com.torvodor.reader.ACTION_SIGNED_OUT");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Signs out of Google only; the flag, the local session and the listeners are untouched.
     */
    public void closeGoogleSession(Context context) {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
        }
    }


    //////////////////////////////////////////////////////////
    ////// Naver
    //////////////////////////////////////////////////////////

    public void refreshNaverSession(Context context, int action) {
        // The Naver login module is initialised with the client settings from NaverAuthFragment on
        // every refresh, before its state is read. There is no null-Context check here as in the
        // other refreshes.
        OAuthLogin oauthLogin = OAuthLogin.getInstance();
        oauthLogin.init(
                context,
                NaverAuthFragment.OAUTH_CLIENT_ID,
                NaverAuthFragment.OAUTH_CLIENT_SECRET,
                NaverAuthFragment.OAUTH_CLIENT_NAME,
                NaverAuthFragment.OAUTH_CALLBACK_INTENT
        );

        OAuthLoginState state = oauthLogin.getState(context);
        // NEED_REFRESH_TOKEN refreshes in the background and then continues like OK; OK starts the
        // profile request directly. Any other state leaves the Naver flag unset.
        if (OAuthLoginState.NEED_REFRESH_TOKEN.equals(state)) {
            Log.d(TAG, "*** Naver user is needed to get the refresh token!");

            new RefreshNaverTokenTask(context, action).execute();

        } else if (OAuthLoginState.OK.equals(state)) {
            Log.d(TAG, "*** Naver user is connected!");
            naverSessionOpened = true;

            mUserSession.setSignedIn(true);
            checkAccessToken(context);

            new GetNaverUserDataApiTask(context, action).execute();
        }
    }

    /**
     * Acts only when the Naver state is OK; otherwise the flag and local session are unchanged and
     * no listener is called.
     */
    private void signOutFromNaver(Context context) {
        OAuthLogin oauthLogin = OAuthLogin.getInstance();

        OAuthLoginState state = oauthLogin.getState(context);
        if (OAuthLoginState.OK.equals(state)) {
            Log.d(TAG, "*** Signed out from Naver");
            oauthLogin.logout(context);

            naverSessionOpened = false;
            mUserSession.clearAll(context);

            // Notify UI(s) of successful sign-out
            if (mCallbackRefMap.size() > 0) {
                for (Iterator<WeakReference<UserSessionChangedListener>> iterator = mCallbackRefMap.values().iterator(); iterator.hasNext(); ) {
                    WeakReference<UserSessionChangedListener> callbackRef = iterator.next();
                    if (callbackRef.get() != null) {
                        callbackRef.get().onUserSessionChanged(mUserSession);
                        callbackRef.get().onUserSignedOut(mUserSession);
                    }
                }
            }

            // Send the signed-out event
            Intent intent = new Intent("com.torvodor.reader.ACTION_SIGNED_OUT");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Logs out of Naver only when its state is OK; the local session and flags are left alone.
     */
    public void closeNaverSession(Context context) {
        Log.d(TAG, "*** closeNaverSession");

        OAuthLogin oauthLogin = OAuthLogin.getInstance();

        OAuthLoginState state = oauthLogin.getState(context);
        if (OAuthLoginState.OK.equals(state)) {
            oauthLogin.logout(context);
        }
    }

    /**
     * Starts background token deletion, then clears the flag and local session without waiting;
     * listeners hear of it only when the task finishes.
     */
    private void deleteTokenFromNaver(Context context) {
        new DeleteNaverTokenTask(context, mCallbackRefMap, mUserSession).execute();

        naverSessionOpened = false;
        mUserSession.clearAll(context);

        Log.d(TAG, "*** Deleted user access token from naver!");
    }

    /**
     * Static, so it holds no reference to the manager; it shares the same listener map instance,
     * so later registrations are seen, and keeps only a weak reference to the session. A failed
     * deletion is logged with the SDK's last error code and description, and listeners are
     * notified either way.
     */
    private static class DeleteNaverTokenTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private Map<String, WeakReference<UserSessionChangedListener>> mCallbackRefMap;
        private WeakReference<UserSession> mUserSessionRef;

        public DeleteNaverTokenTask(Context context, Map<String, WeakReference<UserSessionChangedListener>> callbackRefMap, UserSession userSession) {
            mContext = context;
            mCallbackRefMap = callbackRefMap;
            mUserSessionRef = new WeakReference<UserSession>(userSession);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            OAuthLogin oauthLogin = OAuthLogin.getInstance();

            boolean isSuccessDeleteToken = oauthLogin.logoutAndDeleteToken(mContext);
            if (!isSuccessDeleteToken) {
                Log.d(TAG, "errorCode:" + oauthLogin.getLastErrorCode(mContext));
                Log.d(TAG, "errorDesc:" + oauthLogin.getLastErrorDesc(mContext));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Notify UI(s) of the session change
            if (mCallbackRefMap.size() > 0) {
                for (Iterator<WeakReference<UserSessionChangedListener>> iterator = mCallbackRefMap.values().iterator(); iterator.hasNext(); ) {
                    WeakReference<UserSessionChangedListener> callbackRef = iterator.next();
                    if (callbackRef.get() != null)
                        callbackRef.get().onUserSessionChanged(mUserSessionRef.get());
                }
            }
        }
    }

    /**
     * Inner class, so it writes the manager's flag and session directly. The returned token is not
     * examined: the flag is set and the profile request starts whatever refreshAccessToken
     * returned.
     */
    private class RefreshNaverTokenTask extends AsyncTask<Void, Void, String> {
        private Context mContext;
        private int mAction;

        public RefreshNaverTokenTask(Context context, int action) {
            mContext = context;
            mAction = action;
        }

        @Override
        protected String doInBackground(Void... voids) {
            OAuthLogin oauthLogin = OAuthLogin.getInstance();
            return oauthLogin.refreshAccessToken(mContext);
        }

        @Override
        protected void onPostExecute(String newAccessToken) {
            naverSessionOpened = true;

            mUserSession.setSignedIn(true);
            checkAccessToken(mContext);

            new GetNaverUserDataApiTask(mContext, mAction).execute();
        }
    }

    /**
     * Reads the current Naver access token and requests the profile XML off the main thread;
     * onPostExecute parses it and fetches the server account for its username. A parse failure,
     * including null content, is logged and no fetch happens.
     */
    private class GetNaverUserDataApiTask extends AsyncTask<Void, Void, String> {
        private Context mContext;
        private int mAction;

        public GetNaverUserDataApiTask(Context context, int action) {
            mContext = context;
            mAction = action;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            OAuthLogin oauthLogin = OAuthLogin.getInstance();
            String accessToken = oauthLogin.getAccessToken(mContext);
            return oauthLogin.requestApi(mContext, accessToken, "https://apis.naver.com/nidlogin/nid/getUserProfile.xml");
        }

        @Override
        protected void onPostExecute(String content) {
            Log.d(TAG, "*** GetNaverUserDataApiTask = " + content);

            try {
                User user = parseNaverUserXml(content, new User());

                getUserAccountData(mContext, user.getUsername(), mDeviceId, mAction);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Each field is the first node matching //response/<name> anywhere in the document, and a
     * missing node gives null; the results are written into the given user, which is returned. The
     * username is "n_" plus the id text, so id "abc" gives "n_abc" and a missing id gives
     * "n_null". The nickname fills both full name and nickname; birthday appears only in the log.
     */
    private static User parseNaverUserXml(String xmlString, User user) throws Exception {
        InputSource source = new InputSource(new StringReader(xmlString));

        Document resxml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
        XPath xpath = XPathFactory.newInstance().newXPath();

        Node emailNode = (Node) xpath.evaluate("//response/email", resxml, XPathConstants.NODE);
        Node nicknameNode = (Node) xpath.evaluate("//response/nickname", resxml, XPathConstants.NODE);
        Node encIdNode = (Node) xpath.evaluate("//response/enc_id", resxml, XPathConstants.NODE);
        Node profileImageNode = (Node) xpath.evaluate("//response/profile_image", resxml, XPathConstants.NODE);
        Node ageNode = (Node) xpath.evaluate("//response/age", resxml, XPathConstants.NODE);
        Node genderNode = (Node) xpath.evaluate("//response/gender", resxml, XPathConstants.NODE);
        Node idNode = (Node) xpath.evaluate("//response/id", resxml, XPathConstants.NODE);
        Node birthdayNode = (Node) xpath.evaluate("//response/birthday", resxml, XPathConstants.NODE);

        String id = idNode != null ? idNode.getTextContent() : null;
        String nickname = nicknameNode != null ? nicknameNode.getTextContent() : null;
        String email = emailNode != null ? emailNode.getTextContent() : null;
        String gender = genderNode != null ? genderNode.getTextContent() : null;
        String age = ageNode != null ? ageNode.getTextContent() : null;
        String birthday = birthdayNode != null ? birthdayNode.getTextContent() : null;
        String profileImageUrl = profileImageNode != null ? profileImageNode.getTextContent() : null;

        Log.e(TAG, "*** Naver user [id: " + id + ", name: " + nickname + ", nickname: " + nickname
                + ", email: " + email + ", gender: " + gender + ", birthday: " + birthday + ", ageRange: " + age
                + ", image: " + profileImageUrl
                + "]");

        String username = "n_" + id;
        user.setSignUpType("naver");
        user.setUsername(username);
        user.setFullName(nickname);
        user.setNickname(nickname);
        user.setEmail(email);
        user.setProfileImageUrl(profileImageUrl);
        user.setGender(gender);
        user.setAgeRange(age);
        return user;
    }

}
