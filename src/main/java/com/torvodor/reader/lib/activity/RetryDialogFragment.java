package com.torvodor.reader.lib.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.torvodor.reader.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * A dialog for the user to decide whether to retry or not. You need to implement {@link
 * RetryDialogListener} in order to receive "retry" or "cancel" events from the dialog.
 *
 */
public class RetryDialogFragment extends DialogFragment {

  /** Maintains the caller activity to send the event. */
  private WeakReference<RetryDialogListener> mListenerRef;

  /**
   * This activity must implement this interface to be able to receive events from this dialog.
   */
  public static interface RetryDialogListener {

    /**
     * This is invoked when the retry button of this dialog is clicked.
     *
     * @param parameter the parameter for the callback method
     */
    public void onRetryDialogPositiveClick(String retryTask, Serializable... parameter);
    /**
     * Invoked when the cancel button is clicked, with the same retryTask and parameters that the
     * retry button would pass.
     */
    public void onRetryDialogNegativeClick(String retryTask, Serializable... parameter);
  }

  /**
   * Argument bundle keys. newInstance writes them and onCreateDialog reads them back, so both
   * sides must use these constants.
   */
  public static final String ARG_KEY_MESSAGE = "message";
  public static final String ARG_KEY_RETRY_TASK = "retryTask";
  public static final String ARG_KEY_PARAMETER = "parameter";

  /**
   * Call this before a button can be clicked, because the button handlers read the listener from
   * here. The listener is held through a WeakReference, so the fragment does not keep the host
   * alive. An object that does not implement RetryDialogListener causes a ClassCastException that
   * names the object.
   */
  public void setCallbackContainer(Object listener) {
    try {

      // Instantiate the RetryDialogListener so we can send events to the host.
      mListenerRef = new WeakReference<RetryDialogListener>((RetryDialogListener) listener);
    } catch (java.lang.ClassCastException e) {

      // The callback activity did not implement the interface, so throw the error.
      throw new ClassCastException(listener.toString()
          + " must implement RetryDialogListener");
    }
  }

  /** Returns the listener, falling back to the host activity when the reference was not restored. */
  private RetryDialogListener getListener() {
    RetryDialogListener listener = mListenerRef != null ? mListenerRef.get() : null;
    if (listener == null && getActivity() instanceof RetryDialogListener) {
      listener = (RetryDialogListener) getActivity();
    }
    return listener;
  }

  /**
   * message is a string resource id for the dialog text. retryTask and the parameters are handed
   * back unchanged to the listener, so the host can tell which operation to retry. The varargs
   * array is stored as one Serializable value in the arguments.
   */
  public static RetryDialogFragment newInstance(int message, String retryTask, Serializable... parameter) {
    RetryDialogFragment fragment = new RetryDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(ARG_KEY_MESSAGE, message);
    bundle.putString(ARG_KEY_RETRY_TASK, retryTask);
    bundle.putSerializable(ARG_KEY_PARAMETER, parameter);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    final int message = getArguments().getInt(ARG_KEY_MESSAGE);
    final String retryTask = getArguments().getString(ARG_KEY_RETRY_TASK);
    // Casts back to the array stored by newInstance. Called without varargs, this is an empty
    // array.
    final Serializable[] param = (Serializable[]) getArguments().getSerializable(ARG_KEY_PARAMETER);

    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(message).setPositiveButton(R.string.button_retry,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

            // When the positive button is clicked, call the callback
            // method defined by the {@link RetryDialogListener}
            // interface.
            RetryDialogListener listener = getListener();
            if (listener != null) {
              listener.onRetryDialogPositiveClick(retryTask, param);
            }
          }
        }).setNegativeButton(R.string.button_cancel,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

            // When the negative button is clicked, call the callback
            // method defined by the {@link RetryDialogListener}
            // interface.
            RetryDialogListener listener = getListener();
            if (listener != null) {
              listener.onRetryDialogNegativeClick(retryTask, param);
            }
          }
        });

    // Create the AlertDialog object and return it
    return builder.create();
  }
}
