/*
 * Runs a Facebook login from one button and turns the logged-in profile into a User for the
 * container. onCreate initializes the SDK if needed and registers a login callback, and
 * onActivityResult must pass login results to mCallbackManager for that callback to run. On
 * success a Graph "me" request fetches the profile fields, and getUserData builds a User and
 * passes it to the listener set through setCallbackContainer. Each resume stores the current token
 * and its expiry in shared preferences and rebinds the button to sign in or sign out.
 */
package com.torvodor.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.torvodor.reader.R;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.util.AndroidUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

public class FacebookAuthFragment extends BaseFragment {
    private static final String TAG = FacebookAuthFragment.class.getSimpleName();

    /**
     * Created in onCreate, and onActivityResult forwards results to it, so it has to exist before
     * any login result arrives.
     */
    CallbackManager mCallbackManager;

    private Button mButtonAuth;

    //container Activity must implement this interface
    public interface FacebookSessionChangedListener {
        void onFacebookSessionChanged(boolean signedIn, User userProfile);
    }

    /**
     * Held weakly, so the fragment does not keep its container alive. setCallbackContainer must be
     * called before a sign-out or a profile arrives, because both of those call get() on it.
     */
    private WeakReference<FacebookSessionChangedListener> mCallbackRef;

    /**
     * Casts the container to the listener interface. If it does not implement it, a new
     * ClassCastException is thrown with a message naming the container.
     */
    public void setCallbackContainer(Object container) {
        try {
            mCallbackRef = new WeakReference<>((FacebookSessionChangedListener) container);
        } catch (ClassCastException e) {
            throw new ClassCastException(container.toString()
                    + " must implement FacebookSessionChangedListener");
        }
    }

    /**
     * Logged in here means only that the SDK holds a current access token; its expiry is not
     * checked.
     */
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    private void onClickSignIn() {
        Log.d(TAG, "*** onClickSignIn");
        // Asks for the public_profile and email read permissions. The outcome arrives through the
        // callback registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void onClickSignOut() {
        LoginManager.getInstance().logOut();
        // The container is told the session ended, with signedIn false and no profile.
        mCallbackRef.get().onFacebookSessionChanged(false, null);
    }

    /**
     * Rebinds the click to sign-out when a token exists and to sign-in otherwise, and updates the
     * label to match.
     */
    private void checkAuthButton() {
        if (isLoggedIn()) {
            updateUI(true);
            mButtonAuth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickSignOut();
                }
            });
        } else {
            updateUI(false);
            mButtonAuth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickSignIn();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout
                .fragment_facebook_login, container, false);
        /*************************************************************
         *  Facebook Authentication button
         ************************************************************/
        mButtonAuth = (Button) view.findViewById(R.id.buttonFacebookAuth);
        // The button starts bound to sign-in. onResume rebinds it through onSessionStateChange
        // once the token state is known.
        mButtonAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSignIn();
            }
        });

        return view;
    }

    /**
     * Stores the token string and the expiry in milliseconds in the "facebook" preferences, each
     * only when it is non-null, and then refreshes the button.
     */
    private void onSessionStateChange() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Log.i(TAG, "*** Facebook is signed in...");

            String token = accessToken.getToken();
            if (token != null) {
                AndroidUtil.putSharedPreferenceString(
                        getActivity().getApplicationContext(), "facebook", "facebook.access.token", token);
            }
            Date expiration = accessToken.getExpires();
            if (expiration != null) {
                AndroidUtil.putSharedPreferenceLong(
                        getActivity().getApplicationContext(),
                        "facebook", "facebook.access.token.expires",
                        expiration.getTime());
            }
        } else {
            Log.i(TAG, "*** Facebook is not signed in...");
        }
        checkAuthButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized once with the application context; if it is already initialized,
        // this step is skipped.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        }
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "Facebook login success");
                        Bundle params = new Bundle();
                        params.putString("fields", "id, name, first_name, " +
                                "last_name, email, gender, birthday, link, locale, timezone, updated_time, verified");
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject jsonObject,
                                            GraphResponse graphResponse) {
                                        // On a Graph error the error is only printed. getUserData
                                        // is not called, so the container hears nothing.
                                        if (graphResponse.getError() != null) {
                                            //handle facebook error
                                            System.out.println("ERROR " + graphResponse.getError().toString());
                                        } else {
                                            String jsonResult = String.valueOf(jsonObject);
                                            Log.d(TAG, "JSON Result = " + jsonResult);

                                            String jsonResponse = String.valueOf(graphResponse.getJSONObject());
                                            Log.d(TAG, "JSON response = " + jsonResponse);

                                            getUserData(jsonObject, graphResponse);
                                        }
                                    }
                                });
                        request.setParameters(params);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Log.e(TAG, "Facebook login cancelled");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.e(TAG, "Facebook login error: " + e.getMessage());
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        onSessionStateChange();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This forwarding is how the login result reaches the callback registered in onCreate.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * getString throws if any of id, name, first_name, last_name or email is missing, and the
     * catch then only logs, so the container is not told. For example, id "123" gives the username
     * "f_123" and an image URL ending in "/123/picture?type=large".
     */
    private void getUserData(JSONObject object, GraphResponse response) {
        if (response != null) {
            try {
                String strId = object.getString("id");
                String strUsername = object.getString("name");
                String firstName = object.getString("first_name");
                String lastName = object.getString("last_name");
                String strEmail = object.getString("email");

                StringBuilder sb = new StringBuilder();
                if (firstName != null && !firstName.equals("")) {
                    sb.append(firstName);
                }
                if (lastName != null && !lastName.equals("")) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(lastName);
                }

                String imageUrl = "https://graph.facebook.com/" + strId + "/picture?type=large";

                Log.e(TAG, "*** Facebook user [id: " + strId + ", username: " + strUsername
                        + ", first_name: " + firstName + ", last_name: " + lastName
                        + ", email: " + strEmail
                        + ", profileImageUrl: " + imageUrl + "]");

                String username = "f_" + strId;

                User user = new User();
                user.setSignUpType("facebook");
                user.setUsername(username);
                user.setFullName(strUsername);
                user.setEmail(strEmail);
                user.setProfileImageUrl(imageUrl);
                // signedIn is read from the current token at the moment of delivery.
                mCallbackRef.get().onFacebookSessionChanged(isLoggedIn(), user);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Only the signed-out label is set here. When signed in, the button keeps whatever text it
     * already had.
     */
    private void updateUI(boolean signedIn) {
        if (!signedIn) {
            mButtonAuth.setText(R.string.button_auth_facebook);
        }
    }
}
