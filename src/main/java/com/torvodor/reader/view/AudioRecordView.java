/*
 * Shows a block of text with three toggle buttons: one speaks the text through the platform
 * TextToSpeech engine, one records the microphone to a shared 3GP file, and one plays that file
 * back. Each button flips its own boolean flag, which decides whether the next click starts or
 * stops, and speech and playback callbacks flip the flags back when output ends on its own. A
 * Handler ticks once a second while recording to show elapsed time. setSourceLanguage must run
 * before the speech button is used, and the host forwards onResume, onPause and onDestroy, or
 * calls show and hide, so media objects get created and released.
 */
package com.torvodor.reader.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.util.AndroidUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

public class AudioRecordView extends LinearLayout {

    private static final String TAG = "AudioRecordView";

    /**
     * Static, so every instance shares one path; each constructor overwrites it with the same file
     * name, and recording and playback both use it.
     */
    private static String mFileName;

    private TextView mTextViewContent;
    private TextView mTextViewTimer;
    private ImageButton mButtonTextToSpeech;
    private ImageButton mButtonRecord;
    private ImageButton mButtonPlay;

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    private TextToSpeech mTextToSpeech;
    private String mSourceLanguage;

    /**
     * Each of these three flags is true when the next click on its button starts the action and
     * false when that click stops it.
     */
    private boolean mStartTextToSpeech = true;
    private boolean mStartRecording = true;
    private boolean mStartPlaying = true;

    private boolean mIsSentence;
    private String mParentScreenName;

    /**
     * Seconds elapsed in the current recording; reset to 0 in startRecording and incremented once
     * by each timer tick.
     */
    private int mRunningTime = 0;

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Retrieve AttributeSet and get the parent screen name
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AudioRecordView, 0, 0);
        // Index 0 is the first attribute of the AudioRecordView styleable; recycling in finally
        // returns the TypedArray even if reading fails.
        try {
            mParentScreenName = ta.getString(0);
        }
        finally {
            ta.recycle();
        }

        // Set up the view
        setupView();

        mFileName = AndroidUtil.mkdirsToExternalStorage("ScanNews") + "/audiorecord.3gp";
    }

    private void setupView() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root and attach set to true puts the layout's children
        // directly inside this LinearLayout.
        View view = inflater.inflate(R.layout.view_audio_record, this, true);

        mTextViewContent = (TextView)view.findViewById(R.id.textViewContent);
        // ScrollingMovementMethod lets long text scroll inside the TextView instead of being cut
        // off.
        mTextViewContent.setMovementMethod(new ScrollingMovementMethod());

        mTextViewTimer = (TextView)view.findViewById(R.id.textViewTimer);

        mButtonTextToSpeech = (ImageButton)view.findViewById(R.id.buttonTextToSpeech);
        mButtonTextToSpeech.setOnClickListener(mTextToSpeechButtonClickListener);

        mButtonRecord = (ImageButton)view.findViewById(R.id.buttonRecord);
        mButtonRecord.setOnClickListener(mRecordButtonClickListener);

        mButtonPlay = (ImageButton)view.findViewById(R.id.buttonPlay);
        mButtonPlay.setOnClickListener(mPlayButtonClickListener);
    }

    /**
     * The speech engine is created only here, so this must be called before the speech button is
     * clicked; each call replaces the engine.
     */
    public void setSourceLanguage(final String language) {

        mSourceLanguage = language;

        setupTextToSpeech(language);
    }

    private void setupTextToSpeech(final String language) {

        // The earlier engine is stopped and shut down first so repeated language changes do not
        // keep several engines alive; failures are only logged.
        if (mTextToSpeech != null) {
            try {
                mTextToSpeech.stop();
                mTextToSpeech.shutdown();
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // The engine initializes asynchronously, so the locale is applied later in onInit, only
        // once it reports SUCCESS.
        mTextToSpeech = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {

                    Locale aLocale = Locale.ENGLISH;

                    // Any code starting with zh maps to Locale.CHINESE; every other code becomes a
                    // language-only Locale, for example fr gives new Locale("fr") with no country.
                    if (language.startsWith("zh")) {
                        aLocale = Locale.CHINESE;
                    } else {
                        aLocale = new Locale(language);
                    }
                    int result = mTextToSpeech.isLanguageAvailable(aLocale);

                    // Only an exact LANG_AVAILABLE result applies the locale; any other return
                    // value, including the country-level results, leaves the engine's language
                    // unchanged and is logged.
                    if (result == TextToSpeech.LANG_AVAILABLE) {
                        //TTS is successfully initialized
                        mTextToSpeech.setLanguage(aLocale);
                        Log.d(TAG, "*** Text To Speech is set to language: " + aLocale);
                    }
                    else {
                        Log.e(TAG, "*** Text To Speech does not support language: " + aLocale);
                    }
                }
                else {
                    Log.e(TAG, "*** Sorry! Text To Speech failed...");
                }
            }
        });

        // Reset the speech button when an utterance finishes
        setTTSUtteranceProgressListener();

    }


    /**
     * Registers a callback that resets the speech button when the utterance tagged
     * utteranceIdFromAudioRecordView ends. API 15 and above use UtteranceProgressListener, which
     * also reports errors; older releases only offer OnUtteranceCompletedListener. The callbacks
     * can arrive off the UI thread, so each posts onTextToSpeechCompleted through runOnUiThread,
     * which requires the view's context to be an Activity.
     */
    private void setTTSUtteranceProgressListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

            final UtteranceProgressListener utteranceProgressListener =
                    new UtteranceProgressListener() {

                        @Override
                        public void onDone(String utteranceId) {
                            Log.d(TAG, "*** OnUtteranceProgressListener:onDone(" + utteranceId + ")");

                            // Only the id set by the speech click handler resets the button.
                            if (utteranceId.equals("utteranceIdFromAudioRecordView")) {
                                ((Activity) getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTextToSpeechCompleted();
                                    }
                                });
                            }
                        }
                        @Override
                        public void onError(String utteranceId) {
                            Log.d(TAG, "*** OnUtteranceProgressListener:onError(" + utteranceId + ")");

                            // An error resets the button the same way as completion, so the user
                            // can press speak again.
                            if (utteranceId.equals("utteranceIdFromAudioRecordView")) {
                                ((Activity) getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTextToSpeechCompleted();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onStart(String utteranceId) {
                            Log.d(TAG, "*** OnUtteranceProgressListener:onStart(" + utteranceId + ")");
                        }
                    };

            if (mTextToSpeech.setOnUtteranceProgressListener(utteranceProgressListener) != TextToSpeech.SUCCESS) {
                Log.e(TAG, "Failed to add utterance progress listener");
            }
        }
        else {
            TextToSpeech.OnUtteranceCompletedListener utteranceCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    Log.d(TAG, "*** OnUtteranceCompletedListener:onUtteranceCompleted(" + utteranceId + ")");

                    if (utteranceId.equals("utteranceIdFromAudioRecordView")) {
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onTextToSpeechCompleted();
                            }
                        });
                    }
                }
            };
            if (mTextToSpeech.setOnUtteranceCompletedListener(utteranceCompletedListener) != TextToSpeech.SUCCESS) {
                Log.e(TAG, "Failed to add utterance completed listener");
            }
        }
    }

    /**
     * A sentence is shown left-aligned in normal weight, anything else centered and bold;
     * Typeface.create keeps the current family and changes only the style.
     */
    public void setText(final String content, boolean isSentence) {

        mTextViewContent.setText(content);

        if (isSentence) {
            mIsSentence = true;

            // Normal, Gravity.LEFT
            mTextViewContent.setGravity(Gravity.LEFT);
            mTextViewContent.setTypeface(Typeface.create(mTextViewContent.getTypeface(), Typeface.NORMAL));

        }
        else {
            mIsSentence = false;

            // Bold, Gravity.CENTER_HORIZONTAL
            mTextViewContent.setGravity(Gravity.CENTER_HORIZONTAL);
            mTextViewContent.setTypeface(Typeface.create(mTextViewContent.getTypeface(), Typeface.BOLD));
        }
    }

    /**
     * Creates fresh player and recorder objects; onPause releases them and nulls the fields.
     */
    public void onResume() {
        Log.d(TAG, "*** onResume");

        mPlayer = new MediaPlayer();
        mRecorder = new MediaRecorder();
    }

    /**
     * The engine is only stopped here and is shut down in onDestroy, so it survives a pause and
     * can speak again after resume.
     */
    public void onPause() {
        Log.d(TAG, "*** onPause");

        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
        }
        // Releasing the recorder ends any recording, so its timer ticks end with it.
        mHandlerTimer.removeMessages(1);
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * After this the engine is shut down; setSourceLanguage must run again before the speech
     * button can speak.
     */
    public void onDestroy() {
        Log.d(TAG, "*** onDestroy");

        // Release TextToSpeech resources
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
        }
    }


    /**
     * Visibility and media lifetime go together: show recreates player and recorder through
     * onResume, hide releases them through onPause.
     */
    public void show() {
        setVisibility(VISIBLE);

        onResume();
    }

    public void hide() {
        setVisibility(GONE);

        onPause();
    }

    /**
     * Each message formats mRunningTime as minutes and seconds, reschedules itself one second
     * later with the same what value, then increments the count. For example, at 75 the label
     * shows 01 : 15. Ticks continue until removeMessages(1) runs, when stopping in onRecord or in
     * onPause. The no-argument Handler binds to the Looper of the thread that builds the view.
     */
    private Handler mHandlerTimer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final int message = msg.what;

            int minute = mRunningTime/60;
            int second = mRunningTime%60;

            String timerText = String.format("%02d : %02d", minute, second);
            sendEmptyMessageDelayed(message, 1000);

            mTextViewTimer.setText(timerText);
            mTextViewTimer.invalidate();

            mRunningTime++;
        }
    };


    /**
     * Returns the speech button to its idle icon and state; runs on the UI thread from the
     * utterance callbacks.
     */
    public void onTextToSpeechCompleted() {

        mButtonTextToSpeech.setImageResource(R.drawable.ic_speaker1);
        mStartTextToSpeech = true;
    }

    /**
     * The speech button hides the timer and ignores empty or whitespace-only text. When idle it
     * speaks the trimmed text with QUEUE_FLUSH, dropping anything still queued, tagged with the id
     * the utterance listeners look for; while speaking it stops the engine. The icon switches to
     * stop or back to speaker, then the flag flips.
     */
    View.OnClickListener mTextToSpeechButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            mTextViewTimer.setVisibility(View.INVISIBLE);

            String text = mTextViewContent.getText().toString().trim();
            Log.d(TAG, "TextToSpeech button clicked: " + text);

            if (text.equals("")) {
                return;
            }

            if (mStartTextToSpeech) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceIdFromAudioRecordView");
                mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params);
            }
            else {
                mTextToSpeech.stop();
            }

            if (mStartTextToSpeech) {
                mButtonTextToSpeech.setImageResource(R.drawable.ic_stop_play);
            }
            else {
                mButtonTextToSpeech.setImageResource(R.drawable.ic_speaker1);
            }
            mStartTextToSpeech = !mStartTextToSpeech;
        }
    };

    /**
     * The flag is read before it flips, so the first click starts playback and shows the stop icon
     * and the second stops it. startPlaying's completion and failure paths also flip it: on an
     * IOException the flag goes from true to false inside startPlaying, this listener then sets
     * the play icon and flips it back to true, ready to start again.
     */
    View.OnClickListener mPlayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPlay(mStartPlaying);
            if (mStartPlaying) {
                mButtonPlay.setImageResource(R.drawable.ic_stop_play);
            }
            else {
                mButtonPlay.setImageResource(R.drawable.ic_play);
            }
            mStartPlaying = !mStartPlaying;
        }
    };

    /**
     * A failed start leaves mStartRecording true and the icon unchanged, so the next click tries
     * to start again.
     */
    View.OnClickListener mRecordButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!onRecord(mStartRecording)) {
                return;
            }
            if (mStartRecording) {
                mButtonRecord.setImageResource(R.drawable.ic_stop_record);
            }
            else {
                mButtonRecord.setImageResource(R.drawable.ic_microphone1);
            }
            mStartRecording = !mStartRecording;
        }
    };


    /**
     * Returns false only when starting fails; stopping removes pending ticks before stopping the
     * recorder, so the label keeps the last elapsed time.
     */
    private boolean onRecord(boolean start) {
        if (start) {
            if (!startRecording()) {
                return false;
            }
        } else {
            mHandlerTimer.removeMessages(1);
            stopRecording();
        }
        return true;
    }

    private void onPlay(boolean start) {

        // The timer only tracks recording, so playback in either direction hides it.
        mTextViewTimer.setVisibility(View.INVISIBLE);

        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    /**
     * Always builds a new MediaPlayer, releasing any previous one, and prepares it synchronously
     * before starting. The completion listener restores the play icon and flips mStartPlaying back
     * to true when the file ends on its own, so the next click starts playback again.
     */
    private void startPlaying() {

        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mButtonPlay.setImageResource(R.drawable.ic_play);

                mStartPlaying = !mStartPlaying;
            }
        });

        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
        }
        catch (IOException e) {
            Log.e(TAG, "*** MediaPlayer prepare() failed!", e);

            mButtonPlay.setImageResource(R.drawable.ic_play);
            mStartPlaying = !mStartPlaying;
        }
    }

    /**
     * Release frees the player entirely; startPlaying creates a new one on the next start.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Returns true once the recorder is running and the timer has started. The setters run in the
     * order MediaRecorder requires: audio source, output format, encoder, output file, then
     * prepare and start. A RuntimeException while configuring or starting shows the dialog with
     * the audio-record message, releases the recorder and returns false.
     */
    private boolean startRecording() {

        try {
            if (mRecorder != null) {
                mRecorder.release();
            }
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mFileName);
        }
        catch (RuntimeException e) {
            alert(TAG, getContext().getString(R.string.dialog_message_permit_audio_record_permission));

            Log.e(TAG, "*** MediaRecorder setAudioSource() failed!", e);

            mRecorder.release();
            mRecorder = null;
            return false;
        }

        // Prepare failures are only logged; start is still attempted, and its exception is what
        // ends the attempt.
        try {
            mRecorder.prepare();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e(TAG, "*** MediaRecorder prepare() failed!", e);
        }
        catch (IOException e) {
            Log.e(TAG, "*** MediaRecorder prepare() failed!", e);
        }

        try {
            mRecorder.start();
        }
        catch (RuntimeException e) {
            alert(TAG, getContext().getString(R.string.dialog_message_permit_audio_record_permission));

            Log.e(TAG, "*** MediaRecorder start() failed!", e);

            mRecorder.release();
            mRecorder = null;
            return false;
        }

        // Timing begins only after start succeeded; the first message is sent without delay so 00
        // : 00 appears at once and each later tick adds one second.
        mRunningTime = 0;

        mTextViewTimer.setVisibility(View.VISIBLE);
        mHandlerTimer.sendEmptyMessage(1);

        return true;
    }

    /**
     * MediaRecorder.stop can throw a RuntimeException, for instance when called right after start
     * before any data was recorded; it is logged and the recorder is still released.
     */
    private void stopRecording() {
        try {
            mRecorder.stop();
        }
        catch (RuntimeException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * logTag is used only as the log tag; the dialog itself has no title.
     */
    private void alert(String logTag, String messageBody) {

        // Show alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(messageBody);
        // A null listener on the neutral button just dismisses the dialog.
        builder.setNeutralButton("OK", null);

        Log.d(logTag, "Showing alert dialog: " + messageBody);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
