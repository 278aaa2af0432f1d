/*
 * Fragment counterpart of BaseActivity. It exposes the application's analytics trackers, shows
 * error popups, and maps network failures or HTTP status codes onto a RetryDialogFragment whose
 * button callbacks come back to this fragment. The tracker getters and alert go through
 * getActivity(), so they only work while the fragment is attached and hosted by an app running
 * MyApplication. The retry callbacks are empty, so subclasses override them to act on the task
 * name they passed in.
 */
package com.torvodor.reader.lib.activity;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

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

public class BaseFragment extends Fragment
        implements RetryDialogFragment.RetryDialogListener {

	/**
	 * getActivity() is null while the fragment is detached, which makes this call throw a
	 * NullPointerException.
	 */
	public synchronized FirebaseAnalytics getTracker() {
		return ((MyApplication) getActivity().getApplication()).getTracker();
	}

    public synchronized Tracker getTorvodorTracker() {
        return ((MyApplication) getActivity().getApplication()).getTorvodorTracker();
    }

    /**
     * This is not a framework callback; the base returns true, and subclasses may override it.
     */
    public boolean onBackPressed() {
        return true;
    }

	/** A method to display an error message */
	protected void complain(String TAG, String message) {
		Log.e(TAG, "*** Error: " + message);
		alert(TAG, "Error: " + message);
	}

	/** A method to display an error message */
	protected void complain(String TAG, String message, Throwable throwable) {
		Log.e(TAG, "*** Error: " + message, throwable);
		alert(TAG, "Error: " + message);
	}

	/** A method to display a message as a popup dialog box */
	protected void alert(String TAG, String message) {
		// The dialog is built on the host activity's context, so the fragment has to be attached
		// when it runs.
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

    protected boolean showRetryDialog(Throwable t, String retryTask) {
        // A bare null here reaches the varargs method as a null args array.
        return showRetryDialog(t, retryTask, null);
    }

    /**
     * Uses the same classification as BaseActivity: connection and timeout errors are checked on
     * t, and secured-rest and token errors on t.getCause() only. Any unmatched throwable shows
     * nothing and returns false.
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

        if (doRetry) {
            RetryDialogFragment dialog = RetryDialogFragment
                    .newInstance(dialogMessageId, retryTask, args);
            try {
                // getFragmentManager() returns the manager this fragment belongs to, so the dialog
                // is added next to this fragment rather than as a child of it.
                dialog.show(getFragmentManager(), "dialog");
                // Passing this makes the dialog's positive and negative clicks reach this
                // fragment's overrides rather than the activity's.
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
     * Unlike the activity version, this one also logs message, though only statusCode and response
     * decide the outcome. For example, statusCode 500 with a null response falls through to the
     * connection-refused retry dialog, and statusCode 403 returns false without a dialog.
     */
    protected boolean showRetryDialog(int statusCode, String message, String response,
            String retryTask, Serializable... args) {
        Log.d(getClass().getSimpleName(),
                "*** showRetryDialog: statusCode = " + statusCode + ", message = " + message);
        int dialogMessageId = 0;
        boolean doRetry = false;
        if (statusCode == 403) {
            dialogMessageId = R.string.dialog_message_access_denied;
            doRetry = false;
        } else if (statusCode == 500 && response != null && response
                .contains("org.springframework.dao.RecoverableDataAccessException")) {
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
                dialog.show(getFragmentManager(), "dialog");
                dialog.setCallbackContainer(this);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onRetryDialogPositiveClick(String retryTask, Serializable... parameters) {
    }

    @Override
    public void onRetryDialogNegativeClick(String retryTask, Serializable... parameters) {
    }

}
