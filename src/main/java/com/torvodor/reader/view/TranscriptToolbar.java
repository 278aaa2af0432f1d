/*
 * Hosts three toggle buttons inflated from a layout and forwards each change of their checked
 * state to a callback object held through a weak reference. The transcript and web-view toggles
 * are kept mutually exclusive: checking one unchecks the other, which fires the other's listener
 * first, so the callback sees the unchecked change before the checked one. setCallbackContainer
 * must be called before any button changes state, including changes made through the public
 * setters, because each listener reaches the callback directly. The setters either enable and
 * check a button with a fixed label or disable and uncheck it, or show and hide the two transcript
 * buttons.
 */
package com.torvodor.reader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.torvodor.reader.R;

import java.lang.ref.WeakReference;

public class TranscriptToolbar extends RelativeLayout {
    private static final String TAG = "TranscriptToolbar";

    private ToggleButton mButtonTranslation;
    private ToggleButton mButtonTranscript;
    private ToggleButton mButtonTranscriptWebView;
    private View mViewDividerLine;

    private String mParentScreenName;

    /**
     * Held weakly so the toolbar does not keep the callback container reachable on its own.
     */
    private WeakReference<TranscriptToolbarCallbacks> mCallbackRef;

    public interface TranscriptToolbarCallbacks {
        void onToolbarButtonCheckedChanged(CompoundButton button, boolean isChecked);
    }

    CompoundButton.OnCheckedChangeListener mTranslationButtonCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mCallbackRef.get().onToolbarButtonCheckedChanged(buttonView, isChecked);
        }
    };

    CompoundButton.OnCheckedChangeListener mTranscriptButtonCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // Unchecking the web-view button here runs its own listener synchronously, so the
                // callback receives (web view, false) before (transcript, true) below.
                if (mButtonTranscriptWebView.isChecked())
                    mButtonTranscriptWebView.setChecked(false);
            }
            mCallbackRef.get().onToolbarButtonCheckedChanged(buttonView, isChecked);
        }
    };

    CompoundButton.OnCheckedChangeListener mTranscriptWebViewButtonCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // Mirror of the transcript listener: unchecking the transcript button first
                // delivers (transcript, false), then (web view, true).
                if (mButtonTranscript.isChecked())
                    mButtonTranscript.setChecked(false);
            }
            mCallbackRef.get().onToolbarButtonCheckedChanged(buttonView, isChecked);
        }
    };


    /**
     * Accepts any object and casts it to the callback interface; a failing cast is rethrown with a
     * message naming the object, so the host must implement TranscriptToolbarCallbacks.
     */
    public void setCallbackContainer(Object callbackContainer) {
        try {
            mCallbackRef = new WeakReference<TranscriptToolbarCallbacks>((TranscriptToolbarCallbacks) callbackContainer);
        } catch (ClassCastException e) {
            throw new ClassCastException(callbackContainer.toString()
                    + " must implement TranscriptToolbarCallbacks");
        }
    }

    public TranscriptToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads attribute index 0 of the TranscriptToolbar styleable as the parent screen name;
        // recycling in finally returns the TypedArray even if reading throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TranscriptToolbar, 0, 0);
        try {
            mParentScreenName = typedArray.getString(0);
        } finally {
            typedArray.recycle();
        }

        setupView();
    }

    private void setupView() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated children to this view, so the findViewById calls below search
        // them.
        layoutInflater.inflate(R.layout.view_transcript_toolbar, this, true);

        mButtonTranslation = (ToggleButton) findViewById(R.id.toggleButtonTranslation);
        // Listeners are attached only after inflation, so a checked state set by the layout itself
        // never reaches the callback.
        mButtonTranslation.setOnCheckedChangeListener(mTranslationButtonCheckedListener);
        mButtonTranscript = (ToggleButton) findViewById(R.id.toggleButtonTranscript);
        mButtonTranscript.setOnCheckedChangeListener(mTranscriptButtonCheckedListener);
        mButtonTranscriptWebView = (ToggleButton) findViewById(R.id.toggleButtonTranscriptWebView);
        mButtonTranscriptWebView.setOnCheckedChangeListener(mTranscriptWebViewButtonCheckedListener);
        mViewDividerLine = findViewById(R.id.viewDividerLine);
    }

    /**
     * Checking enables the button and sets text, textOn and textOff to the same string so the
     * label stays the same in both states; false disables and unchecks it and leaves the label as
     * it was. Either branch fires the listener when the state actually changes.
     */
    public void setTranslationButtonChecked(boolean checked) {
        if (checked) {
            mButtonTranslation.setEnabled(true);
            mButtonTranslation.setChecked(true);

            mButtonTranslation.setText(getContext().getResources().getString(R.string.button_translation_onoff));
            mButtonTranslation.setTextOff(getContext().getResources().getString(R.string.button_translation_onoff));
            mButtonTranslation.setTextOn(getContext().getResources().getString(R.string.button_translation_onoff));
        } else {
            mButtonTranslation.setEnabled(false);
            mButtonTranslation.setChecked(false);
        }
    }

    /**
     * Same pattern as the translation setter; checking the transcript button here also unchecks
     * the web-view button through its listener.
     */
    public void setTranscriptButtonChecked(boolean checked) {
        if (checked) {
            mButtonTranscript.setEnabled(true);
            mButtonTranscript.setChecked(true);

            mButtonTranscript.setText(getContext().getResources().getString(R.string.button_transcript_onoff));
            mButtonTranscript.setTextOff(getContext().getResources().getString(R.string.button_transcript_onoff));
            mButtonTranscript.setTextOn(getContext().getResources().getString(R.string.button_transcript_onoff));
        } else {
            mButtonTranscript.setEnabled(false);
            mButtonTranscript.setChecked(false);
        }
    }

    /**
     * Same pattern again; checking this button unchecks the transcript button through the
     * listener.
     */
    public void setTranscriptWebViewButtonChecked(boolean checked) {
        if (checked) {
            mButtonTranscriptWebView.setEnabled(true);
            mButtonTranscriptWebView.setChecked(true);

            mButtonTranscriptWebView.setText(getContext().getResources().getString(R.string.button_transcript_onoff));
            mButtonTranscriptWebView.setTextOff(getContext().getResources().getString(R.string.button_transcript_onoff));
            mButtonTranscriptWebView.setTextOn(getContext().getResources().getString(R.string.button_transcript_onoff));
        } else {
            mButtonTranscriptWebView.setEnabled(false);
            mButtonTranscriptWebView.setChecked(false);
        }
    }

    /**
     * Hiding only sets GONE and leaves the enabled and checked state untouched; showing also
     * re-enables the button and resets its labels.
     */
    public void setTranscriptButtonVisible(boolean visible) {
        if (visible) {
            mButtonTranscript.setEnabled(true);
            mButtonTranscript.setVisibility(View.VISIBLE);

            mButtonTranscript.setText(getContext().getResources().getString(R.string.button_transcript_onoff));
            mButtonTranscript.setTextOff(getContext().getResources().getString(R.string.button_transcript_onoff));
            mButtonTranscript.setTextOn(getContext().getResources().getString(R.string.button_transcript_onoff));
        } else {
            mButtonTranscript.setVisibility(View.GONE);
        }
    }

    /**
     * Counterpart of setTranscriptButtonVisible for the web-view button.
     */
    public void setTranscriptWebViewButtonVisible(boolean visible) {
        if (visible) {
            mButtonTranscriptWebView.setEnabled(true);
            mButtonTranscriptWebView.setVisibility(View.VISIBLE);

            mButtonTranscriptWebView.setText(getContext().getResources().getString(R.string.button_transcript_onoff));
            mButtonTranscriptWebView.setTextOff(getContext().getResources().getString(R.string.button_transcript_onoff));
            mButtonTranscriptWebView.setTextOn(getContext().getResources().getString(R.string.button_transcript_onoff));
        } else {
            mButtonTranscriptWebView.setVisibility(View.GONE);
        }
    }

}
