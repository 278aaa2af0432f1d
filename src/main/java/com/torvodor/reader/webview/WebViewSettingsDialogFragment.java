/*
 * Builds an alert dialog for web view display settings and passes its button clicks on to a
 * listener. The host hands itself over through setCallbackContainer and supplies "title" and
 * "description" in the fragment arguments. onCreateDialog inflates the layout and wires OK, Cancel
 * and three font size buttons to the matching listener methods. It also keeps the built dialog so
 * that setTitle can change the title later. setCallbackContainer must run before any click, and
 * onCreateDialog before setTitle, since these read the stored listener and dialog.
 */
package com.torvodor.reader.webview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvodor.reader.R;

import java.lang.ref.WeakReference;

public class WebViewSettingsDialogFragment extends DialogFragment
{
	public static interface WebViewSettingsDialogListener
	{
		public void onDialogPositiveClick(WebViewSettingsDialogFragment dialog);

		public void onDialogNegativeClick(WebViewSettingsDialogFragment dialog);
		
		public void onFontSizeNormal(WebViewSettingsDialogFragment dialog);
		
		public void onFontSizeLarger(WebViewSettingsDialogFragment dialog);
		
		public void onFontSizeSmaller(WebViewSettingsDialogFragment dialog);
		
	}

	private Dialog mDialog;

	private TextView mTextViewDescription;
	
	/**
	 * Held weakly, so this fragment does not keep the container from being garbage collected.
	 */
	private WeakReference<WebViewSettingsDialogListener> mListenerRef;

	/**
	 * The cast is checked here rather than on the first click, and a container that does not
	 * implement the listener interface gets a ClassCastException that names it.
	 */
	public void setCallbackContainer(Object container)
	{
		try
		{
			mListenerRef = new WeakReference<WebViewSettingsDialogListener>((WebViewSettingsDialogListener) container);
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(container.toString() + " must implement WebViewSettingsDialogListener");
		}
	}
	
	// Empty public constructor, required.
	public WebViewSettingsDialogFragment()
	{
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Both strings are read from the arguments bundle, so arguments must be set before the
		// dialog is created, and a missing key gives a null value.
		String title = getArguments().getString("title");
		String description = getArguments().getString("description");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.fragment_webview_settings, null);
		builder.setView(dialogView)
				.setTitle(title)
				// Add action buttons
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Send the positive button event back to the host activity
						mListenerRef.get().onDialogPositiveClick(WebViewSettingsDialogFragment.this);
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// The dialog is cancelled before the listener is told, so the listener
						// runs with the dialog already dismissed.
						WebViewSettingsDialogFragment.this.getDialog().cancel();
						
						// Send the negative button event back to the host activity
						mListenerRef.get().onDialogNegativeClick(WebViewSettingsDialogFragment.this);
					}
				});

		// Stored so that setTitle can reach the same dialog after creation.
		mDialog = builder.create();

		// The description view is in the inflated custom layout, so it is looked up through
		// dialogView.
		mTextViewDescription = (TextView) dialogView.findViewById(R.id.textViewDescription);
		mTextViewDescription.setText(description);
		
		((Button) dialogView.findViewById(R.id.buttonFontSizeNormal)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// These font size buttons are in the custom view, not dialog buttons, so the
				// dialog stays open and the listener can apply several changes in a row.
				mListenerRef.get().onFontSizeNormal(WebViewSettingsDialogFragment.this);
			}
		});
		
		((Button) dialogView.findViewById(R.id.buttonFontSizeLarger)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mListenerRef.get().onFontSizeLarger(WebViewSettingsDialogFragment.this);
			}
		});
		
		((Button) dialogView.findViewById(R.id.buttonFontSizeSmaller)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mListenerRef.get().onFontSizeSmaller(WebViewSettingsDialogFragment.this);
			}
		});
		
		return mDialog;
	}
	
	public void setTitle(String title)
	{
		mDialog.setTitle(title);
	}
	
}
