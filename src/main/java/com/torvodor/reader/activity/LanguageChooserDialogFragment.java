/*
 * Shows a single-choice dialog of languages, with display names and codes read from two parallel
 * string-array resources. It checks the row whose code matches the "selectedLanguageCode" argument
 * and, when OK is pressed, passes the checked row's code and name to a weakly held listener. The
 * arguments must contain that key, and setListener must be called before OK is pressed.
 */
package com.torvodor.reader.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.torvodor.reader.R;

import java.lang.ref.WeakReference;

public class LanguageChooserDialogFragment extends DialogFragment {
    /**
     * The checked row is read from the dialog's own ListView, because setSingleChoiceItems is
     * given a null click listener. The same index is used on both arrays, so the names and codes
     * resources must have the same length and order.
     */
    DialogInterface.OnClickListener mPositiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListView listView = alertDialog.getListView();
            int checkedItemPosition = listView.getCheckedItemPosition();
            // Nothing was chosen in the list.
            if (checkedItemPosition < 0) {
                return;
            }

            // mListenerRef is set only by setListener. The weak reference does not keep the
            // receiver alive.
            mListenerRef.get().onLanguageSelected(mLanguageCodes[checkedItemPosition], mLanguageNames[checkedItemPosition]);
        }
    };

    private WeakReference<LanguageChooserDialogListener> mListenerRef;
    private String[] mLanguageNames;
    private String[] mLanguageCodes;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Set the listener object that receives the selected language.
     */
    public void setListener(Object listener) {
        try {
            // The cast is done here, so a listener of the wrong type fails when it is set rather
            // than when a language is chosen. The rethrown exception names the offending object.
            mListenerRef = new WeakReference<>((LanguageChooserDialogListener) listener);
        } catch (ClassCastException ex) {
            throw new ClassCastException(listener.toString()
                    + " must implement LanguageChooserDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String selectedLanguageCode = getArguments().getString("selectedLanguageCode");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_select_page_language);

        loadData();
        // If the code is not among the values, position is -1 and the dialog opens with no row
        // checked. For example, codes {"en","fr"} with "fr" gives 1.
        int position = getPosition(selectedLanguageCode);
        builder.setSingleChoiceItems(mLanguageNames, position, null);

        builder.setPositiveButton(R.string.button_ok, mPositiveListener);
        builder.setNegativeButton(R.string.button_cancel, null);

        return builder.create();
    }

    private void loadData() {
        mLanguageNames = getResources().getStringArray(R.array.pref_languages_entries);
        mLanguageCodes = getResources().getStringArray(R.array.pref_languages_values);
    }

    /**
     * Linear search in resource order. equals is called on the array entry, so a null argument
     * gives -1 rather than an exception.
     */
    private int getPosition(String selectedLanguageCode) {
        for (int i = 0; i < mLanguageCodes.length; i++) {
            if (mLanguageCodes[i].equals(selectedLanguageCode)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface LanguageChooserDialogListener {
        void onLanguageSelected(String languageCode, String languageName);
    }

}
