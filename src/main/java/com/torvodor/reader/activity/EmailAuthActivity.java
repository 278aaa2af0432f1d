/*
 * Handles sign-up and sign-in with an email and password, and password-reset requests, with a
 * radio group that switches between the sign-up and sign-in modes. The action button trims and
 * checks both fields. In sign-up mode it then asks the server whether the email is already taken,
 * and if it is free it opens MyProfileEditActivity in create mode with request code 50. In sign-in
 * mode it posts the credentials and, on success, records the session through UserSessionManager.
 * Each network call is queued through Retrofit, and its callback reports the outcome with a toast.
 * A RESULT_SIGNED_IN result, whether from sign-in or from the profile screen, is handed back to
 * this screen's caller before it finishes.
 */
package com.torvodor.reader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.endpoint.UserAccountSvc;
import com.torvodor.reader.endpoint.UserAccountSvcApi;
import com.torvodor.reader.lib.activity.BaseActivity;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.client.oauth.AccessToken;
import com.torvodor.reader.lib.client.oauth.BadRequestException;
import com.torvodor.reader.lib.client.oauth.SecuredRestException;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.util.StringUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the access-token listener so that signIn can register this screen and show a toast
 * when no token could be obtained.
 */
public class EmailAuthActivity extends BaseActivity
        implements UserSessionManager.AccessTokenObtainedListener {
    private static final String TAG = EmailAuthActivity.class.getSimpleName();

    /**
     * Screen name reported to the analytics tracker on every resume.
     */
    private static final String SCREEN_NAME = "EmailAuth";

    /**
     * These views are assigned in onCreate and read by the listeners below, which are attached
     * there after the views they use are found.
     */
    private EditText mEditTextEmail;
    private EditText mEditTextPassword;
    private RadioGroup mRadioGroup;
    private RadioButton mRadioSignUp;
    private RadioButton mRadioSignIn;
    private TextView mTextViewNotice;
    private Button mBtnAction;
    private Button mBtnAuthSupport;

    /**
     * Builds the account API client for the secured base URL. When the current session already
     * holds an access token, it uses the init overload that takes the extra true flag; otherwise
     * it uses the plain one. Callers stop quietly if the result is null.
     */
    private static UserAccountSvcApi getServiceEndpoint(Context context) {
        String baseApiUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSessionManager userSessionManager = UserSessionManager.getInstance
                (context);
        AccessToken accessToken = userSessionManager.getSession()
                .getAccessToken(context);
        if (accessToken != null) {
            return UserAccountSvc.init(context, baseApiUrl, true);
        } else {
            return UserAccountSvc.init(context, baseApiUrl);
        }
    }

    /**
     * Relabels the screen for the checked mode. Sign-up shows the agreement text and Next. Sign-in
     * shows the find-password text and Done, and also hides the notice, which the email watcher
     * shows only in sign-up mode.
     */
    RadioGroup.OnCheckedChangeListener mRadioCheckedListener = new RadioGroup
            .OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup,
                                     int checkedId) {
            if (checkedId == mRadioSignUp.getId()) {
                mEditTextEmail.setHint(R.string.hint_input_start_with_email);
                // The string resource is parsed as HTML so its markup is rendered on the button.
                mBtnAuthSupport.setText(Html.fromHtml(getResources()
                        .getString(R.string.text_signup_agreement)));
                mBtnAction.setText(R.string.button_next);
            } else {
                mEditTextEmail.setHint(R.string.hint_input_signin_with_email);
                mBtnAuthSupport.setText(Html.fromHtml(getResources()
                        .getString(R.string.text_find_password)));
                mBtnAction.setText(R.string.button_done);
                mTextViewNotice.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The same support button has two roles. In sign-up mode it opens the policy URL from the
     * "conf" preferences in a viewer. In sign-in mode it starts a password reset for the typed
     * email.
     */
    View.OnClickListener mSupportButtonClickListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mRadioSignUp.isChecked()) {
                String privacyPolicyUrl = AndroidUtil
                        .getSharedPreferenceString(
                                EmailAuthActivity.this,
                                "conf",
                                "policyUrl",
                                "undefined");
                Intent webIntent
                        = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(privacyPolicyUrl));
                startActivity(webIntent);
            } else {
                // This text is trimmed, as in the action button, so input made only of
                // spaces fails the empty check.
                String username = mEditTextEmail.getText().toString().trim();
                // On empty input an alert is shown and focus returns to the email field, so no
                // confirmation dialog appears.
                if (username.equals("")) {
                    alert(TAG,
                            getString(R.string.msg_input_email_username));
                    mEditTextEmail.requestFocus();
                    return;
                }
                showPasswordResetConfirmDialog(username);
            }
        }
    };

    /**
     * Checks run in a fixed order: both fields invalid, then email only, then password only, each
     * with its own toast. A password must be 6 to 15 characters after trimming. For example, a
     * valid email with a 5-character password reaches the third branch, and so does one with 16
     * characters.
     */
    View.OnClickListener mActionButtonClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String username = mEditTextEmail.getText().toString().trim();
            final String password = mEditTextPassword.getText().toString()
                    .trim();

            boolean validEmail = StringUtil.validateEmail(username);
            int passwordLength = password.length();
            Log.d(TAG, "*** validEmail = " + validEmail +
                    ", passwordLength = " + passwordLength);
            if (!validEmail
                    && (passwordLength < 6 || passwordLength > 15)) {
                Toast.makeText(EmailAuthActivity.this,
                        R.string.msg_signup_invalid_input,
                        Toast.LENGTH_SHORT)
                        .show();
            } else if (!validEmail) {
                Toast.makeText(EmailAuthActivity.this,
                        R.string.msg_signup_invalid_email,
                        Toast.LENGTH_SHORT)
                        .show();
            } else if (passwordLength < 6 || passwordLength > 15) {
                Toast.makeText(EmailAuthActivity.this,
                        R.string.msg_signup_invalid_password,
                        Toast.LENGTH_SHORT)
                        .show();
            } else if (validEmail && passwordLength >= 6) {
                // The email also serves as the username, and the "email" sign-up type marks how
                // the account was made.
                User user = new User();
                user.setSignUpType("email");
                user.setUsername(username);
                user.setPassword(password);
                user.setEmail(username);
                // When neither radio button is checked, nothing is sent.
                if (mRadioSignUp.isChecked()) {
                    continueSignUp(user);
                } else if (mRadioSignIn.isChecked()) {
                    // Device information is attached to the user only on the sign-in path, before
                    // the request is built.
                    UserSession.setDeviceInformation(EmailAuthActivity.this,
                            user);
                    signIn(user);
                }
            }
        }
    };

    /**
     * Asks the server whether the username already exists. A successful body of "true" in any
     * letter case stops with a toast. Any other successful body opens the profile screen in create
     * mode with the user in the "user" extra. That screen's result comes back through
     * onActivityResult.
     */
    private void continueSignUp(final User user) {
        UserAccountSvcApi userAccountSvcApi =
                getServiceEndpoint(getApplication());
        // When no client could be built, no request is made and no message is shown.
        if (userAccountSvcApi == null) {
            return;
        }

        Callback<String> callback = new
                Callback<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        if (response.isSuccess()) {
                            String existResult = response.body();
                            Log.d(TAG, "*** existByUsername = " + existResult);
                            // The comparison ignores case, so "TRUE" also counts as taken.
                            if (existResult
                                    .equalsIgnoreCase("true")) {
                                Toast.makeText(EmailAuthActivity.this,
                                        getString(R.string
                                                        .msg_signup_already_exist_username,
                                                user.getUsername()),
                                        Toast
                                                .LENGTH_SHORT)
                                        .show();
                                return;
                            }
                            Intent myProfileEditIntent = new Intent
                                    (getApplicationContext(),
                                            MyProfileEditActivity.class);
                            myProfileEditIntent.putExtra("mode",
                                    MyProfileEditActivity.CREATE_MODE);
                            myProfileEditIntent.putExtra("user",
                                    new User(user));
                            // onActivityResult never checks request code 50; only the result code
                            // decides what happens there.
                            startActivityForResult(myProfileEditIntent,
                                    50);
                        } else {
                            // The error text has the form "code - message", for example "500 -
                            // Internal Server Error". It is logged together with the error body,
                            // and an IOException while reading the body is ignored so the retry
                            // toast still shows.
                            String errorMessage = response.code() + " - " +
                                    response
                                            .message();
                            try {
                                ResponseBody responseBody = response
                                        .errorBody();
                                Log.e(TAG, "*** RetrofitError: " +
                                        errorMessage
                                        + ": " + responseBody.string());
                            } catch (IOException e) {
                                //ignore exception
                            }
                            Toast.makeText(EmailAuthActivity.this,
                                    R.string.msg_error_retry,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                    // Failures with no HTTP response at all show the generic retry toast.
                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "*** RetrofitError: onFailure - " +
                                t
                                        .getMessage(), t);
                        Toast.makeText(EmailAuthActivity.this,
                                R.string.msg_error_retry,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                };
        userAccountSvcApi.existByUsername(user.getUsername())
                .enqueue(callback);
    }

    /**
     * Registers this screen as a token listener, then builds a client from the user's credentials
     * and posts the user. On success the server's id and device are copied onto the local user,
     * the session manager records the email sign-in, and the screen finishes with
     * RESULT_SIGNED_IN.
     */
    private void signIn(final User user) {
        // Registered under the class's simple name, the same key onDestroy uses to remove it. The
        // registration stays even if the client below turns out null.
        UserSessionManager.getInstance(getApplicationContext())
                .addAccessTokenObtainedListener(getClass().getSimpleName(),
                        this);
        String baseApiUrl = AndroidUtil.getSecuredServiceUrl(getApplication());
        // Unlike getServiceEndpoint, this client is built from the entered username and password
        // rather than from a stored token.
        UserAccountSvcApi userAccountSvcApi = UserAccountSvc
                .init(getApplication(), baseApiUrl, user.getUsername(),
                        user.getPassword());
        if (userAccountSvcApi == null) {
            return;
        }

        Callback<User> callback = new Callback<User>() {
            @Override
            public void onResponse(Response<User> response) {
                if (response.isSuccess()) {
                    User signedInUser = response.body();
                    user.setId(signedInUser.getId());
                    user.setUserDevice(signedInUser.getUserDevice());
                    Context applicationContext =
                            getApplicationContext();
                    UserSessionManager userSessionManager = UserSessionManager
                            .getInstance(applicationContext);
                    userSessionManager.signedInWithEmail(applicationContext,
                            new User(user));
                    // The launching intent is returned as the result data, so the caller gets back
                    // the extras it sent.
                    Intent resultIntent = getIntent();
                    setResult(AuthActivity.RESULT_SIGNED_IN, resultIntent);
                    finish();
                    Toast.makeText(EmailAuthActivity.this,
                            R.string.msg_success_signin,
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    String errorMessage = response.code() + " - " + response
                            .message();
                    try {
                        ResponseBody responseBody = response
                                .errorBody();
                        Log.e(TAG, "*** RetrofitError: signIn() - "
                                + errorMessage
                                + ": " + responseBody.string());
                    } catch (IOException e) {
                        // ignore error on retrieving error body
                    }
                    // The failure toast includes the "code - message" text, for example "401 -
                    // Unauthorized".
                    Toast.makeText(EmailAuthActivity.this,
                            getString(R.string.msg_fail_signin,
                                    errorMessage),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: signIn() - onFailure - " +
                        t.getMessage(), t);
                // Credential errors are recognized by the cause type plus a message substring. A
                // BadRequestException whose message contains "Bad credentials", or a
                // SecuredRestException whose message contains "unauthorized", shows the
                // wrong-username-or-password toast. Anything else shows the retry toast.
                if (t.getCause() instanceof BadRequestException
                        && t.getMessage().contains("Bad credentials")) {
                    Toast.makeText(EmailAuthActivity.this,
                            R.string.msg_signin_wrong_username_password,
                            Toast.LENGTH_SHORT)
                            .show();
                } else if (t.getCause() instanceof SecuredRestException
                        && t.getMessage().contains("unauthorized")) {
                    Toast.makeText(EmailAuthActivity.this,
                            R.string.msg_signin_wrong_username_password,
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(EmailAuthActivity.this,
                            R.string.msg_error_retry,
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };
        userAccountSvcApi.signIn(user).enqueue(callback);
    }

    /**
     * Confirms a reset for the trimmed email text. Cancel only shows a toast. OK shows the
     * "requesting" toast before the request is sent.
     */
    private void showPasswordResetConfirmDialog(final String usernameInput) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(
                getString(R.string.dialog_message_request_password_reset,
                        usernameInput));
        builder.setNegativeButton(R.string.button_cancel, new
                        DialogInterface
                                .OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(EmailAuthActivity.this,
                                        R.string.msg_canceled,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
        );
        builder.setPositiveButton(R.string.button_ok, new
                        DialogInterface
                                .OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(EmailAuthActivity.this,
                                        getString(R
                                                        .string
                                                        .msg_request_password_reset,
                                                usernameInput),
                                        Toast.LENGTH_SHORT)
                                        .show();
                                // requestForPasswordReset returns silently when its client is
                                // null, so the requesting toast can appear even though no request
                                // goes out.
                                requestForPasswordReset(usernameInput);
                            }
                        }
        );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the reset request for the trimmed email. A successful body of "success" or
     * "username_not_found", in any letter case, each gets its own toast naming the email. Any
     * other successful body shows nothing.
     */
    private void requestForPasswordReset(final String usernameInput) {
        UserAccountSvcApi userAccountSvcApi =
                getServiceEndpoint(getApplication());
        if (userAccountSvcApi == null) {
            return;
        }

        Callback<String> callback = new Callback<String>() {
            @Override
            public void
            onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String responseMessage = response.body();
                    if (responseMessage.equalsIgnoreCase(
                            "success")) {
                        Toast.makeText(EmailAuthActivity.this,
                                getString(R.string.msg_success_request_password_reset,
                                        usernameInput),
                                Toast.LENGTH_SHORT)
                                .show();
                    } else if (responseMessage.equalsIgnoreCase(
                            "username_not_found")) {
                        Toast.makeText(EmailAuthActivity.this,
                                getString(R.string.msg_warn_username_not_found,
                                        usernameInput),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    // Same "code - message" error text as the other calls, logged with the body,
                    // and then shown in the reset-failure toast.
                    String errorMessage = response.code() + " - " + response
                            .message();
                    try {
                        ResponseBody responseBody = response
                                .errorBody();
                        Log.e(TAG, "*** RetrofitError: " +
                                "requestForPasswordReset() - "
                                + errorMessage
                                + ": " + responseBody.string());
                    } catch (IOException e) {
                        // ignore error on retrieving error body
                    }
                    Toast.makeText(EmailAuthActivity.this,
                            getString(R.string.msg_fail_request_password_reset,
                                    errorMessage),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG,
                        "*** RetrofitError: onFailure - " +
                                t.getMessage(), t);
                Toast.makeText(EmailAuthActivity.this,
                        R.string.msg_error_retry,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        };
        userAccountSvcApi.requestForPasswordReset(usernameInput)
                .enqueue(callback);
    }

    /**
     * Binds the views and wires the listeners. The action bar is set up for Up navigation and then
     * hidden. The support button starts with the sign-up agreement text before any radio change.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_auth);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().hide();
        }

        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        mRadioSignUp = (RadioButton) findViewById(R.id.radioButtonSignUp);
        mRadioSignIn = (RadioButton) findViewById(R.id.radioButtonSignIn);
        mRadioGroup.setOnCheckedChangeListener(mRadioCheckedListener);

        mEditTextEmail = (EditText) findViewById(R.id.editTextEmail);
        mEditTextPassword = (EditText) findViewById(R.id.editTextPassword);

        // Any edit to the email while sign-up is checked makes the notice visible. Switching the
        // radio to sign-in hides it again.
        mEditTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                boolean validEmail = StringUtil.validateEmail(s.toString()
                        .trim());
                int inputLength = mEditTextPassword.getText().toString().trim()
                        .length();
                if (mRadioSignUp.isChecked()) {
                    mTextViewNotice.setVisibility(View.VISIBLE);
                }
            }
        });

        mEditTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                int inputLength;
                boolean validEmail = StringUtil.validateEmail(
                        mEditTextEmail.getText().toString().trim());
                inputLength = s.toString().trim().length();
            }
        });

        mTextViewNotice = (TextView) findViewById(R.id.textViewNotice);

        mBtnAction = (Button) findViewById(R.id.buttonAction);
        mBtnAction.setOnClickListener(mActionButtonClickListener);
        mBtnAuthSupport = (Button) findViewById(R.id.buttonAuthSupport);
        mBtnAuthSupport.setText(Html.fromHtml(getResources()
                .getString(R.string.text_signup_agreement)));
        mBtnAuthSupport.setOnClickListener(mSupportButtonClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name to the tracker each time it comes to the front, not only on
        // first creation.
        getTracker().setCurrentScreen(this, SCREEN_NAME, null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * signIn registers this screen for the token under its simple name; a closed screen no longer
     * answers for it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserSessionManager.getInstance(getApplicationContext())
                .removeAccessTokenObtainedListener(getClass().getSimpleName());
    }

    /**
     * Home/Up finishes the screen, and every item is reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A child result of RESULT_SIGNED_IN, whatever its request code, is forwarded to this screen's
     * caller with the launching intent, and then this screen finishes. Any other result leaves the
     * screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode +
                ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == AuthActivity.RESULT_SIGNED_IN) {
            Intent resultIntent = getIntent();
            setResult(resultCode, resultIntent);
            finish();
        }
    }

    /**
     * Callback for the listener registered in signIn. Only a failure is reported, using the
     * sign-in failure message with a fixed reason; success needs no action here because the
     * sign-in callback already finishes the screen.
     */
    @Override
    public void onAccessTokenObtained(final User user,
                                      final AccessToken accessToken,
                                      final boolean succeeded) {
        Log.d(TAG, " *** onAccessTokenObtained: " + succeeded);
        if (!succeeded) {
            Toast.makeText(this,
                    getString(R.string.msg_fail_signin, "failed to get the access token"),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
