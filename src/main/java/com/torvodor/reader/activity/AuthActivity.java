/*
 * Presents the sign-in choices, hosting Facebook, Google and Naver fragments next to an email
 * button. When a provider fragment reports a sign-in, the user is posted to the account service's
 * simple sign-in. On success the returned user's token is saved through UserSessionManager. On an
 * error response or a failed call, that provider's session is closed and the screen finishes. The
 * activity registers itself with UserSessionManager in onCreate and is removed in onBackPressed
 * and onDestroy; it finishes when the manager reports a session change, passing a result code back
 * to its caller.
 */
package com.torvodor.reader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.endpoint.UserAccountSvc;
import com.torvodor.reader.endpoint.UserAccountSvcApi;
import com.torvodor.reader.lib.activity.BaseActivity;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.client.oauth.AccessToken;
import com.torvodor.reader.lib.util.AndroidUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthActivity extends BaseActivity
        implements FacebookAuthFragment.FacebookSessionChangedListener,
        GoogleAuthFragment.GooglePlusSessionChangedListener, NaverAuthFragment.NaverSessionChangedListener,
        UserSessionManager.UserSessionChangedListener
{
    private static final String TAG = "AuthActivity";
    private static final String SCREEN_NAME = "Auth";

    /**
     * Request code for starting EmailAuthActivity, checked in onActivityResult so a successful
     * email sign-in closes this screen too.
     */
    public static final int REQUEST_CODE_AUTH_EMAIL = 50;

    /**
     * Set when the session manager reports a signed-in session; also matched against the email
     * activity's result code.
     */
    public static final int RESULT_SIGNED_IN = 100;

    /**
     * Counterpart to RESULT_SIGNED_IN for callers comparing result codes.
     */
    public static final int RESULT_SIGNED_OUT = -100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        FacebookAuthFragment facebookAuthFragment;
        GoogleAuthFragment googleAuthFragment;
        NaverAuthFragment naverAuthFragment;

        // On a fresh start the fragments are created and added with tags, which onActivityResult
        // later uses to find them. After recreation the fragment manager has already restored
        // them, so they are fetched by container id instead of being added a second time.
        if (savedInstanceState == null) {
            facebookAuthFragment = new FacebookAuthFragment();
            googleAuthFragment = new GoogleAuthFragment();
            naverAuthFragment = new NaverAuthFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.layoutFacebook, facebookAuthFragment, "FacebookAuthFragment")
                    .add(R.id.layoutGoogle, googleAuthFragment, "GoogleAuthFragment")
                    .add(R.id.layoutNaver, naverAuthFragment, "NaverAuthFragment")
                    .commit();

        } else {
            facebookAuthFragment = (FacebookAuthFragment) getSupportFragmentManager().findFragmentById(R.id.layoutFacebook);
            googleAuthFragment = (GoogleAuthFragment) getSupportFragmentManager().findFragmentById(R.id.layoutGoogle);
            naverAuthFragment = (NaverAuthFragment) getSupportFragmentManager().findFragmentById(R.id.layoutNaver);
        }

        // Up navigation is configured but the bar is hidden, so the home item is reachable only if
        // the bar is shown again.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().hide();
        }

        // Set on both paths so each fragment reports to this activity instance, including a
        // recreated one.
        facebookAuthFragment.setCallbackContainer(this);
        googleAuthFragment.setCallbackContainer(this);
        naverAuthFragment.setCallbackContainer(this);

        // Naver is offered if either the device country is Korea or the app language is Korean.
        // For example, a US country with Korean language still shows it.
        if (AndroidUtil.getUserCountry().equalsIgnoreCase(Locale.KOREA.getCountry())
                || AndroidUtil.getUserLanguage(getApplication()).equalsIgnoreCase(Locale.KOREAN.getLanguage()))
        {
            findViewById(R.id.layoutNaver).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.layoutNaver).setVisibility(View.GONE);
        }

        Button buttonSignUp = (Button) findViewById(R.id.buttonEmailAuth);
        buttonSignUp.setOnClickListener(mSignUpClickListener);
        AndroidUtil.printReleaseKeyHash(getApplication());
        // Keyed by the simple class name, "AuthActivity", which is the same key used for removal.
        UserSessionManager.getInstance(getApplicationContext()).addCallbackContainer(getClass().getSimpleName(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getTracker().setCurrentScreen(this, SCREEN_NAME, null);
    }

    @Override
    public void onBackPressed() {
        // Leaving with back counts as cancellation and hands the original intent back as result
        // data.
        setResult(Activity.RESULT_CANCELED, getIntent());
        UserSessionManager.getInstance(getApplicationContext()).removeCallbackContainer(getClass().getSimpleName());
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserSessionManager.getInstance(getApplicationContext()).removeCallbackContainer(getClass().getSimpleName());
    }

    View.OnClickListener mSignUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent signUpIntent = new Intent(getApplicationContext(), EmailAuthActivity.class);
            startActivityForResult(signUpIntent, REQUEST_CODE_AUTH_EMAIL);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled; only the home item ends the screen.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();

        if (id == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);

         super.onActivityResult(requestCode, resultCode, data);

        // The child's result code becomes this activity's result before routing. For example, the
        // email activity returning 100 makes this screen return 100 and finish.
        setResult(resultCode, getIntent());

        // Google sign-in request
        if (requestCode == GoogleAuthFragment.REQUEST_CODE_SIGN_IN) {
            // Google sign-in results go to the Google fragment. Any other code, including an email
            // result other than RESULT_SIGNED_IN, is handed to the Facebook fragment.
            GoogleAuthFragment fragment = (GoogleAuthFragment) getSupportFragmentManager().findFragmentByTag("GoogleAuthFragment");
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode == REQUEST_CODE_AUTH_EMAIL && resultCode == RESULT_SIGNED_IN) {
            finish();
        }
        else {
            FacebookAuthFragment fragment = (FacebookAuthFragment) getSupportFragmentManager().findFragmentByTag("FacebookAuthFragment");
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFacebookSessionChanged(boolean isSignedIn, User user) {
        Log.d(TAG, "*** onFacebookSessionChanged: isSignedIn? " + isSignedIn);
        // Signed-out reports from a provider are only logged here.
        if (isSignedIn) {
            simpleSignIn(UserSession.setDeviceInformation(getApplication(), user));
        }
   }

    @Override
    public void onGooglePlusSessionChanged(boolean isSignedIn, User user) {
        Log.d(TAG, "*** onGooglePlusSessionChanged: isSignedIn? " + isSignedIn);
        if (isSignedIn) {
            UserSession.setDeviceInformation(getApplicationContext(), user);
            simpleSignIn(user);
        }
    }

    @Override
    public void onNaverSessionChanged(boolean isSignedIn, User user) {
        Log.d(TAG, "*** onNaverSessionChanged: isSignedIn? " + isSignedIn);
        if (isSignedIn) {
            UserSession.setDeviceInformation(getApplication(), user);
            simpleSignIn(user);
        }
    }

    /**
     * Picks the service variant built with a third argument of true when the current session
     * already holds an access token, and the two-argument variant otherwise.
     */
    private static UserAccountSvcApi getServiceEndpoint(Context context) {
        String secureUrl = AndroidUtil.getSecuredServiceUrl(context);
        AccessToken accessToken = UserSessionManager.getInstance(context).getSession().getAccessToken(context);
        UserAccountSvcApi service;
        if (accessToken != null) {
            service = UserAccountSvc.init(context, secureUrl, true);
        }
        else {
            service = UserAccountSvc.init(context, secureUrl);
        }
        return service;
    }

    /**
     * Registers a provider-authenticated user with the account service asynchronously. The outcome
     * is handled in the callback, not returned.
     */
    private void simpleSignIn(final User user) {
        UserAccountSvcApi service = getServiceEndpoint(getApplication());

        // Without a service endpoint the sign-in is dropped with no message.
        if (service == null) return;

        // A fresh random UUID string is sent as the password and copied onto the returned user, so
        // the saved credentials carry the value that was sent.
        user.setPassword(String.valueOf(UUID.randomUUID()));

        Call<User> call = service.simpleSignIn(user);

        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response) {
                if (response.isSuccess()) {
                    User newUser = response.body();
                    newUser.setPassword(user.getPassword());
                    Context context = getApplicationContext();
                    UserSessionManager sessionMgr = UserSessionManager.getInstance(context);
                    // A token is saved only for the three known sign-up types; any other type
                    // leaves the response unsaved.
                    if (user.getSignUpType().equals("facebook")) {
                        sessionMgr.saveAccessToken(context, newUser, 2);
                    }
                    else if (user.getSignUpType().equals("google")) {
                        sessionMgr.saveAccessToken(context, newUser, 2);
                    }
                    else if (user.getSignUpType().equals("naver")) {
                        sessionMgr.saveAccessToken(context, newUser, 2);
                    }
                }
                else {
                    // Formats the status and reason, e.g. "401 - Unauthorized", for both the log
                    // and the toast.
                    String errMessage = response.code() + " - " + response.message();
                    // A failure to read the error body is ignored, so the toast still shows the
                    // status text.
                    try {
                        Log.e(TAG, "*** RetrofitError: " + errMessage + ": " + response.errorBody().string());
                    } catch (IOException ignored) {
                    }
                    Context context = getApplicationContext();
                    UserSessionManager sessionMgr = UserSessionManager.getInstance(context);
                    // Closes the provider session that matches the sign-up type, so that provider
                    // does not stay signed in after the server refused the user.
                    if (user.getSignUpType().equals("facebook")) {
                        sessionMgr.closeFacebookSession(context);
                    } else if (user.getSignUpType().equals("google")) {
                        sessionMgr.closeGoogleSession(context);
                    } else if (user.getSignUpType().equals("naver")) {
                        sessionMgr.closeNaverSession(context);
                    }

                    // Finishing before the toast is harmless because finish does not destroy the
                    // activity at once.
                    finish();
                    Toast.makeText(AuthActivity.this,
                            getString(R.string.msg_fail_signin, errMessage),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Reached on network or conversion failures, with the same cleanup as an error
                // response but showing the exception message.
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                Context context = getApplicationContext();
                UserSessionManager sessionMgr = UserSessionManager.getInstance(context);
                if (user.getSignUpType().equals("facebook")) {
                    sessionMgr.closeFacebookSession(context);
                } else if (user.getSignUpType().equals("google")) {
                    sessionMgr.closeGoogleSession(context);
                } else if (user.getSignUpType().equals("naver")) {
                    sessionMgr.closeNaverSession(context);
                }
                finish();
                Toast.makeText(AuthActivity.this,
                        getString(R.string.msg_fail_signin, t.getMessage()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onUserSessionChanged(UserSession currentSession) {
        // A signed-in session returns RESULT_SIGNED_IN. Any other session change finishes with
        // whatever result was set earlier, such as RESULT_CANCELED or a code forwarded from
        // onActivityResult.
        if (currentSession.isSignedIn()) {
            setResult(RESULT_SIGNED_IN, getIntent());
            finish();

            Toast.makeText(this, R.string.msg_success_signin, Toast.LENGTH_SHORT).show();
        }
        else {
            finish();
        }
    }

    /**
     * Left empty; sign-in failures are handled inside simpleSignIn's callbacks.
     */
    @Override
    public void onUserSignedInFailed(UserSession currentSession, Throwable t) {
    }

    @Override
    public void onUserSignedOut(UserSession currentSession) {
    }

    @Override
    public void onUserSignedOutFailed(UserSession currentSession, Throwable t) {
    }
}
