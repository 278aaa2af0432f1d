/*
 * Base activity that sets the status bar color on creation, hands out the application's two
 * analytics trackers, shows error popups, and turns network failures or HTTP status codes into a
 * RetryDialogFragment. The retry dialog returns its task name and serializable arguments through
 * onRetryDialogPositiveClick and onRetryDialogNegativeClick. Both are empty here, so subclasses
 * override them to rerun or drop the task. The tracker getters cast getApplication() to
 * MyApplication, so the cast throws ClassCastException if the app runs under another Application
 * class.
 */
package com.torvodor.reader.lib.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvodor.analytics.sdk.Tracker;
import com.torvodor.reader.R;
import com.torvodor.reader.lib.client.oauth.SecuredRestException;
import com.torvodor.reader.lib.client.oauth.TokenExpiredException;
import com.torvodor.reader.lib.client.oauth.TrustedTokenExpiredException;

import java.io.Serializable;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

public class BaseActivity extends AppCompatActivity
        implements RetryDialogFragment.RetryDialogListener {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The color is applied after super.onCreate, once the activity has a window.
        setStatusBarColor(ContextCompat.getColor(this, R.color.yg__background_statusbar));
    }

    protected void setStatusBarColor(int color) {
        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // bar. The translucent flag is cleared and the bar-background flag is set first; otherwise
        // the color would not show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

	/**
	 * Each call asks MyApplication, which fetches the Firebase instance again.
	 */
	public synchronized FirebaseAnalytics getTracker() {
		return ((MyApplication) getApplication()).getTracker();
	}

    public synchronized Tracker getTorvodorTracker() {
        return ((MyApplication) getApplication()).getTorvodorTracker();
    }

	/** A method to display an error message */
	protected void complain(String TAG, String message) {
		Log.e(TAG, "*** Error: " + message);
		// The log line is prefixed "*** Error: " and the dialog text "Error: ", so both carry the
		// same message.
		alert(TAG, "Error: " + message);
	}

	/** A method to display an error message */
	protected void complain(String TAG, String message, Throwable throwable) {
		Log.e(TAG, "*** Error: " + message, throwable);
		alert(TAG, "Error: " + message);
	}

	/** A method to display a message as a popup dialog box */
	protected void alert(String TAG, String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		// With a null listener, the OK button only dismisses the dialog.
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

    protected boolean showRetryDialog(Throwable t, String retryTask) {
        // Passing a bare null to the varargs parameter hands over a null array, not a one-element
        // array, so newInstance receives args == null.
        return showRetryDialog(t, retryTask, null);
    }

    /**
     * Connection and timeout errors are matched on t itself. The secured-rest and token errors are
     * matched only as t.getCause(), so they count only when wrapped exactly one level deep. A
     * ConnectException gives the connection-refused message and a dialog; any unmatched error
     * shows nothing and returns false, leaving the caller to handle it.
     */
    protected boolean showRetryDialog(Throwable t, String retryTask, Serializable... args) {
        Log.d(getClass().getSimpleName(), "*** showRetryDialog: error - " + t.getMessage());
        int dialogMessageId = 0;
        boolean doRetry = false;
        if (t instanceof ConnectException) {
            dialogMessageId = R.string.dialog_message_connection_refused_retry;
            doRetry = true;
        } else if (t instanceof ConnectTimeoutException || t instanceof SocketTimeoutException) {
            dialogMessageId = R.string.dialog_message_connection_timeout_retry;
            doRetry = true;
        } else if (t.getCause() instanceof SecuredRestException || t.getCause() instanceof TokenExpiredException) {
            dialogMessageId = R.string.dialog_message_retrofit_error_retry;
            doRetry = true;
        } else if (t.getCause() instanceof TrustedTokenExpiredException) {
            dialogMessageId = R.string.dialog_message_token_expired;
            doRetry = true;
        } else {
            dialogMessageId = 0;
            doRetry = false;
        }

        // If show throws, for example because the activity state has already been saved, the
        // failure is logged and false is returned, just as if no dialog had been chosen.
        if (doRetry) {
            RetryDialogFragment dialog = RetryDialogFragment
                    .newInstance(dialogMessageId, retryTask, args);
            try {
                dialog.show(getSupportFragmentManager(), "dialog");
                // The listener is attached right after show, so the dialog's buttons report back
                // to this activity.
                dialog.setCallbackContainer(this);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                return false;
            }
            return true;
        }
        return false;
    }

    protected boolean showRetryDialog(int statusCode, String message, String response,
            String retryTask) {
        return showRetryDialog(statusCode, message, response, retryTask, null);
    }

    /**
     * Only statusCode and response decide the outcome. A 403 picks the access-denied message but
     * leaves doRetry false, so no dialog appears and the result is false. A 500 whose body
     * contains Spring's RecoverableDataAccessException name gets the database retry dialog. Any
     * other positive code, such as 404 or a plain 500, gets the connection-refused retry dialog.
     * Zero or a negative code returns false.
     */
    protected boolean showRetryDialog(int statusCode, String message, String response,
            String retryTask, Serializable... args) {
        Log.d(getClass().getSimpleName(), "*** showRetryDialog: statusCode = " + statusCode);
        int dialogMessageId = 0;
        boolean doRetry = false;
        if (statusCode == 403) {
            dialogMessageId = R.string.dialog_message_access_denied;
            doRetry = false;
        } else if (statusCode == 500 && response != null
                && response.contains("org.springframework.dao.RecoverableDataAccessException")) {
            dialogMessageId = R.string.dialog_message_db_connection_fail_retry;
            doRetry = true;
        } else if (statusCode > 0) {
            dialogMessageId = R.string.dialog_message_connection_refused_retry;
            doRetry = true;
        }

        if (doRetry) {
            RetryDialogFragment dialog = RetryDialogFragment
                    .newInstance(dialogMessageId, retryTask, args);
            try {
                dialog.show(getSupportFragmentManager(), "dialog");
                dialog.setCallbackContainer(this);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * These do nothing here; subclasses override them to act on the chosen retry task and its
     * parameters.
     */
    @Override
    public void onRetryDialogPositiveClick(String retryTask, Serializable... parameters) {
    }

    @Override
    public void onRetryDialogNegativeClick(String retryTask, Serializable... parameters) {
    }

}
