/*
 * Plays the audio of the Video passed in the launching intent through a bound AudioPlayerService,
 * and shows its transcript as a timed subtitle list, a web page from the video's transcript link,
 * or both behind toolbar toggles. onCreate builds the views from the intent data and onStart binds
 * the service. Only when the connection arrives does onServiceConnected hand the service to the
 * player view, set the data source and queue the subtitle downloads. Playback callbacks from the
 * controller, the PlayerTimer and RangePlayTimer drive toolbar visibility and transcript
 * scrolling. Word taps and web selections pause playback, open the sliding dictionary panel and
 * start searches whose results can be saved to the local vocabulary database. File and dictionary
 * requests go through Retrofit endpoints that exist only for signed-in users.
 */
package com.torvodor.reader.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.analytics.sdk.ecommerce.EcommerceItem;
import com.torvodor.reader.R;
import com.torvodor.reader.adapter.TranscriptAdapter;
import com.torvodor.reader.adapter.VideoDataHelper;
import com.torvodor.reader.dao.VocabularyDBHelper;
import com.torvodor.reader.dao.VocabularyManager;
import com.torvodor.reader.endpoint.DictionarySvc;
import com.torvodor.reader.endpoint.DictionarySvcApi;
import com.torvodor.reader.endpoint.FileSvc;
import com.torvodor.reader.endpoint.FileSvcApi;
import com.torvodor.reader.endpoint.VideoSvc;
import com.torvodor.reader.endpoint.VideoSvcApi;
import com.torvodor.reader.lib.activity.BaseActivity;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.media.AudioPlayerController;
import com.torvodor.reader.lib.media.AudioPlayerService;
import com.torvodor.reader.lib.media.AudioPlayerView;
import com.torvodor.reader.lib.media.PlaybackEventListener;
import com.torvodor.reader.lib.media.PlayerTimer;
import com.torvodor.reader.lib.media.RangePlayTimer;
import com.torvodor.reader.lib.slidinguppanel.SlidingUpPanelLayout;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.util.DateUtil;
import com.torvodor.reader.lib.widget.text.ClickableTextView;
import com.torvodor.reader.lib.widget.text.TextParser;
import com.torvodor.reader.model.DictionarySite;
import com.torvodor.reader.model.TimedText;
import com.torvodor.reader.model.UserVideo;
import com.torvodor.reader.model.Video;
import com.torvodor.reader.model.Vocabulary;
import com.torvodor.reader.model.WordEntry;
import com.torvodor.reader.view.DictionarySearchView;
import com.torvodor.reader.view.TranscriptToolbar;
import com.torvodor.reader.view.TranscriptView;
import com.torvodor.reader.view.TranscriptWebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself as the callback container of the transcript toolbar, both transcript views, the
 * dictionary search view, the player controller and both timers. User and playback events
 * therefore all arrive in this one object and coordinate through its shared flags
 * (mPausedToSearch, mOnRangePlay, mHomePressed and the transcript flags).
 */
public class AudioPlayerActivity extends BaseActivity implements
        DictionarySearchView.DictionarySearchCallbacks,
        TranscriptToolbar.TranscriptToolbarCallbacks,
        TranscriptView.TranscriptCallbacks,
        TranscriptWebView.TranscriptWebViewCallbacks,
        PlaybackEventListener,
        PlayerTimer.PlayerTimerListener,
        RangePlayTimer.RangePlayTimerListener {
    private static final String TAG = AudioPlayerActivity.class.getSimpleName();
    /**
     * Used both as the analytics screen name and as the category of every dictionary search event
     * this class tracks.
     */
    private static final String SCREEN_NAME = "AudioPlayer";

    /**
     * Intent extra key under which the caller puts a Serializable Video; without it onCreate
     * complains and the screen is built with no content and no transcript sources.
     */
    public static final String PARAM_NAME_DATA = "data";

    /**
     * Message code for ActionBarHideHandler; every sender posts it with a 3000 ms delay, and
     * onPause, onStop and onDestroy remove any pending copy.
     */
    private static final int HIDE_ACTIONBAR = 1;

    private FrameLayout mLayoutPlayer;
    private FrameLayout mLayoutTranscript;
    private AudioPlayerView mAudioPlayer;
    private AudioPlayerController mAudioPlayerController;
    private TranscriptToolbar mTranscriptToolbar;
    private TranscriptView mTranscriptView;
    private TranscriptWebView mTranscriptWebView;
    /**
     * mHasTranscript is true when the video offers a standard or premium subtitle in its own
     * language, and mHasTranscriptUrl when it has a non-blank transcript link; together they
     * decide which transcript views onCreate creates.
     */
    private boolean mHasTranscript;
    private boolean mHasTranscriptUrl;
    /**
     * mHasTranscriptLoaded is set when the source subtitle download is queued;
     * mHasTranscriptUrlLoaded guards loadUrl so the transcript page is loaded at most once, either
     * in onCreate or on the first check of its toolbar button.
     */
    private boolean mHasTranscriptLoaded;
    private boolean mHasTranscriptUrlLoaded;
    /**
     * Set by downloadTranslatedSubtitle according to the translation format requested; the async
     * flag makes onPlaying show the async translation line and onTimeElapsed update it by time.
     */
    private boolean mHasAsyncTranslatedTranscript;
    private boolean mHasSyncTranslatedTranscript;

    private DictionarySearchView mDictionarySearchView;
    /**
     * True only while playback is paused because of a word tap or web selection; collapsing the
     * panel then resumes playback, and onPaused keeps the toolbar hidden while it is set.
     */
    private boolean mPausedToSearch;

    /**
     * Also serves as the bound-once marker: doBindService binds only while this is null, and
     * nothing resets it, so a later onStart does not bind a second time.
     */
    private Intent mAudioPlayerIntent;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, which is why onPause
     * and onResume check it before touching the notification.
     */
    private AudioPlayerService mAudioService;
    private boolean mAudioServiceBound = false;

    private SlidingUpPanelLayout mLayoutSlidingUpPanel;

    /**
     * Set by onBackPressed and cleared in onResume; while set, onPause does not ask the service to
     * show its playback notification.
     */
    private boolean mHomePressed = false;

    /**
     * The source language is the video's language and the target is the user's language from
     * AndroidUtil; when they are equal (ignoring case) no translated subtitle is fetched.
     */
    private String mSourceLanguage;
    private String mTargetLanguage;

    private Video mVideo;

    private PlayerTimer mTimer;
    /**
     * True between the RangePlayTimer start and stop callbacks; while set the subtitle list
     * highlights instead of scrolling, and onPlaying leaves the toolbar visible.
     */
    private boolean mOnRangePlay;

    protected VocabularyDBHelper mVocabularyDatabaseHelper;
    protected VocabularyManager mVocabularyManager;
    /**
     * mPrevSavedWord records the last word written to the database; mLinguisticContext holds JSON
     * describing where the current search came from, set on word taps and web selections and
     * cleared by exact-match searches.
     */
    protected String mPrevSavedWord = null;
    protected String mLinguisticContext;

    /**
     * Current search option as reported by the search view, starting at 1. Option 2 appends tapped
     * words to the search field, option 3 searches the whole subtitle sentence and never does an
     * entry-id lookup, and any other value searches the tapped word alone.
     */
    private int mDictionarySearchOption = 1;
    /**
     * Word shown in the search field after the most recent dictionary page load; saveVocabulary
     * refuses any vocabulary whose word differs from it.
     */
    protected String mSearchedWord = null;

    /**
     * Created with the activity and set to null in onDestroy; the handler holds the activity only
     * through a weak reference, so a pending delayed message does not keep it reachable.
     */
    private ActionBarHideHandler mActionBarHideHandler = new ActionBarHideHandler(this);

    /**
     * Opens the vocabulary database, reads the video, creates transcript views according to which
     * transcript sources exist and wires the sliding dictionary panel. Nothing is played here;
     * playback setup waits for the service connection requested in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "*** onCreate");
        super.onCreate(savedInstanceState);

        setStatusBarColor(ContextCompat.getColor(this, R.color.yg__black));
        setContentView(R.layout.activity_audio_player);

        // VocabularyManager is a singleton initialised with this helper; a failure to open is only
        // logged, the screen keeps running, and saveVocabulary catches any exception from later
        // database calls.
        mVocabularyDatabaseHelper = new VocabularyDBHelper(getApplicationContext());
        VocabularyManager.initializeInstance(mVocabularyDatabaseHelper);
        mVocabularyManager = VocabularyManager.getInstance();
        try {
            mVocabularyManager.openDatabase();
        } catch (Exception e) {
            Log.e(TAG, "VocabularyManager failed to open!", e);
        }

        Intent intent = getIntent();
        mVideo = (Video)intent.getSerializableExtra(PARAM_NAME_DATA);
        // Falls back to "en" when no video was passed so the language setup below still receives a
        // value.
        String language = "en";
        if (mVideo == null) {
            complain(TAG, "Oops! No data to play.");
        } else {
            language = mVideo.getLanguage();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(0xFF1A1B1F));
            actionBar.setDisplayShowHomeEnabled(false); //show left icon
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mLayoutPlayer = (FrameLayout)findViewById(R.id.layoutPlayer);
        mLayoutTranscript = (FrameLayout)findViewById(R.id.layoutTranscript);

        mAudioPlayer = (AudioPlayerView)findViewById(R.id.audioPlayerView);
        // Touches on the player view are routed to mAudioPlayerTouchListener, which toggles the
        // controller.
        mAudioPlayer.setOnTouchListener(mAudioPlayerTouchListener);

        mAudioPlayerController = (AudioPlayerController)findViewById(R.id.audioPlayerController);
        // bringToFront keeps the controller drawn above the player view inside their shared frame
        // layout.
        mAudioPlayerController.bringToFront();
        mAudioPlayerController.setPlaybackEventListener(this);

        mAudioPlayer.setMediaController(mAudioPlayerController);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The timer reports playback time to onTimeElapsed while it runs; this class starts it
        // only in onPlaying and stops it on pause, stop and every lifecycle exit.
        mTimer = new PlayerTimer(mAudioPlayer);
        mTimer.setPlayerTimerListener(this);

        mTranscriptToolbar = (TranscriptToolbar)findViewById(R.id.transcriptToolbar);
        mTranscriptToolbar.setCallbackContainer(this);

        // A subtitle list is created only when the video has a standard or premium subtitle in its
        // own language; its content arrives later from downloadSubtitle.
        if (mVideo != null && (VideoDataHelper.hasSubtitle(mVideo, language, "standard")
        || VideoDataHelper.hasSubtitle(mVideo, language, "premium"))) {
            mHasTranscript = true;
            mTranscriptView = new TranscriptView(getApplicationContext());
            mLayoutTranscript.addView(mTranscriptView);
            mTranscriptView.setCallbackContainer(this);
            mTranscriptView.showHelpMessage(VideoDataHelper.getVideoInformationHtml(
                    getApplicationContext(), mVideo));
        }

        // A transcript web page is used when the link is non-blank. When a subtitle list also
        // exists, the page stays hidden and unloaded behind its toolbar button; otherwise it is
        // shown and loaded at once and the list button is hidden.
        if (mVideo != null && mVideo.getTranscriptLink() != null && !mVideo.getTranscriptLink().trim().equals("")) {
            mHasTranscriptUrl = true;
            mTranscriptWebView = new TranscriptWebView(getApplicationContext());
            mLayoutTranscript.addView(mTranscriptWebView);
            mTranscriptWebView.setPageLanguage(language);
            mTranscriptWebView.showHelpMessage(VideoDataHelper.getVideoInformationHtml(
                    getApplicationContext(), mVideo));
            if (mHasTranscript) {
                mTranscriptToolbar.setTranscriptWebViewButtonVisible(true);
                mTranscriptWebView.setVisibility(View.GONE);
            } else {
                if (mTranscriptView != null) mTranscriptView.setVisibility(View.GONE);
                mTranscriptWebView.setVisibility(View.VISIBLE);
                mTranscriptWebView.loadUrl(mVideo.getTranscriptLink());
                mTranscriptToolbar.setTranscriptWebViewButtonChecked(true);
                mTranscriptToolbar.setTranscriptButtonVisible(false);
                mHasTranscriptUrlLoaded = true;
            }
            mTranscriptWebView.setCallbackContainer(this);
        } else {
            mTranscriptToolbar.setTranscriptWebViewButtonVisible(false);
        }

        // With neither source, an empty TranscriptView is still added so the video information
        // help message has a place to appear; mHasTranscript stays false, so onTimeElapsed never
        // scrolls it.
        if (!mHasTranscript && !mHasTranscriptUrl) {
            mTranscriptView = new TranscriptView(getApplicationContext());
            mLayoutTranscript.addView(mTranscriptView);
            mTranscriptView.setCallbackContainer(this);
            mTranscriptView.showHelpMessage(VideoDataHelper.getVideoInformationHtml(
                    getApplicationContext(), mVideo));
        }

        mDictionarySearchView = (DictionarySearchView)findViewById(R.id.viewDicSearch);
        mDictionarySearchView.setCallbackContainer(this);
        mDictionarySearchView.setParsable(true);
        // Runs after the transcript views exist so the languages reach mTranscriptView as well as
        // the search view.
        setSourceLanguage(language);

        mLayoutSlidingUpPanel = (SlidingUpPanelLayout) findViewById(R.id.slidingLayout);

        mLayoutSlidingUpPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
            }

            @Override
            public void onPanelCollapsed(View view) {
                // resumes playback that was paused for a dictionary search
                if (mAudioPlayer != null && !mAudioPlayer.isPlaying() && mPausedToSearch) {
                    if (mAudioPlayerController.isShowing()) {
                        mAudioPlayerController.show();
                    }
                    mAudioPlayer.start();
                    // Clearing the flag means a later collapse does not restart playback that the
                    // user paused by other means.
                    mPausedToSearch = false;
                }
            }

            @Override
            public void onPanelExpanded(View view) {
            }

            @Override
            public void onPanelAnchored(View view) {
            }

            @Override
            public void onPanelHidden(View view) {
            }
        });

        // The premium level is read once here and passed on to the list; mTranscriptView is null
        // only when the transcript comes solely from the web page.
        if (mTranscriptView != null) {
            UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
            mTranscriptView.setUserPremiumLevel(session.getPremiumLevel(getApplicationContext()));
        }
    }

    /**
     * Sets both languages and pushes them to the search view and, when present, the subtitle list.
     * Example: a video in "es" for a user whose language is "en" gives source "es" and target
     * "en", so onServiceConnected later looks for translated subtitles in "en".
     */
    private void setSourceLanguage(String sourceLanguage) {
        mSourceLanguage = sourceLanguage;
        mTargetLanguage = AndroidUtil.getUserLanguage(getApplicationContext());
        mDictionarySearchView.setDictionaryLanguageRule(mSourceLanguage, mTargetLanguage);
        if (mTranscriptView != null) {
            mTranscriptView.setSourceLanguage(mSourceLanguage);
            mTranscriptView.setTargetLanguage(mTargetLanguage);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d(TAG, "*** onPostCreate");
        super.onPostCreate(savedInstanceState);

        // Posts HIDE_ACTIONBAR to ActionBarHideHandler with a 3000 ms delay after the screen first
        // appears.
        Message msg = Message.obtain();
        msg.what= HIDE_ACTIONBAR;
        mActionBarHideHandler.sendMessageDelayed(msg, 3000);

        // Records a screen view with the video as an e-commerce item: its id as SKU, the channel
        // type as category and the channel id as brand, both turned into strings, and the
        // transcript link as link.
        if (mVideo != null) {
            EcommerceItem item = new EcommerceItem();
            item.setSku(mVideo.getId());
            item.setName(mVideo.getTitle());
            item.setCategory(String.valueOf(mVideo.getChannelType()));
            item.setBrand(String.valueOf(mVideo.getChannelId()));
            item.setLink(mVideo.getTranscriptLink());
            getTorvodorTracker().trackScreenView(item, "/", SCREEN_NAME);
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "*** onStart");
        super.onStart();

        // Binding here rather than in onCreate means the connection callback, and the data source
        // setup inside it, always runs after the views exist.
        doBindService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video_player, menu);
        return true;
    }

    /**
     * Only the add-to-playlist item does anything; signed-out users are sent to AuthActivity
     * instead. Every path returns true, so the event is consumed here for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Log.d(TAG, "Selected option item = " + item.getTitle());

        UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();

        switch (item.getItemId()) {
            case R.id.action_add_to_my_playlist:
                // A null session is not treated as signed out and falls through to
                // addVideoToMyPlaylist, which reads the session again itself.
                if (session != null && !session.isSignedIn()) {
                    startActivity(new Intent(getApplicationContext(), AuthActivity.class));
                    return true;
                }
                addVideoToMyPlaylist(mVideo);
                return true;
            default:
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "*** onBackPressed");
        // Setting the flag before super, which leads to onPause, lets that pause skip the
        // background notification.
        mHomePressed = true;

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "*** onPause");
        super.onPause();

        mDictionarySearchView.onPause();

        if (mActionBarHideHandler != null) {
            mActionBarHideHandler.removeMessages(HIDE_ACTIONBAR);
        }

        // The notification is shown only when leaving by a route other than Back, while the
        // service is connected and audio is playing.
        if (!mHomePressed && mAudioService != null && mAudioPlayer.isPlaying()) {
            mAudioService.showNotification();
        }

        // Stopping the timer halts transcript updates while the screen is not in front; onPlaying
        // restarts it.
        if (mTimer != null) mTimer.stop();
        if (mTranscriptWebView != null) mTranscriptWebView.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "*** onStop");
        super.onStop();

        if (mActionBarHideHandler != null) {
            mActionBarHideHandler.removeMessages(HIDE_ACTIONBAR);
        }

        if (mTimer != null) mTimer.stop();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "*** onResume");
        super.onResume();

        // Clearing the Back flag lets a later pause show the notification again, and cancelling
        // the notification removes the one posted when the screen went to the background.
        mHomePressed = false;
        if (mDictionarySearchView != null) mDictionarySearchView.onResume();
        if (mTranscriptWebView != null) mTranscriptWebView.onResume();
        if (mAudioPlayer != null) mAudioPlayer.showMediaController();
        if (mAudioService != null) mAudioService.cancelNotification();

        // This tracker is reached through getTracker, unlike the screen-view tracking in
        // onPostCreate.
        getTracker().setCurrentScreen(this, SCREEN_NAME, null);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "*** onDestroy");
        super.onDestroy();

        // Releases the search view, pending messages, timer and transcript views, nulls the
        // handler and timer so later null checks skip them, closes the database and unbinds last.
        mDictionarySearchView.onDestroy();

        if (mActionBarHideHandler != null) {
            mActionBarHideHandler.removeMessages(HIDE_ACTIONBAR);
        }

        if (mTimer != null) mTimer.stop();
        if (mTranscriptView != null) mTranscriptView.clearAll();
        if (mTranscriptWebView != null) mTranscriptWebView.onDestroy();

        mActionBarHideHandler = null;
        mTimer = null;
        mVocabularyManager.closeDatabase();
        // Unbinds only if onServiceConnected had completed; see doUnbindService.
        doUnbindService();
    }

    /**
     * Resets the timer on each play event, hides the transcript toolbar unless a range play is
     * running, and shows the async translation line in either transcript view only when an async
     * translated subtitle was requested.
     */
    @Override
    public void onPlaying() {
        Log.d(TAG, "*** onPlaying");
        if (getSupportActionBar() != null) {
            getSupportActionBar().isShowing();
        }

        if (mTimer != null) {
            // Stopping before playing resets the timer rather than relying on its current state.
            mTimer.stop();
            mTimer.play();
        }

        // Playback resumed by any route ends the paused-for-search state, so collapsing the panel
        // later does not call start again.
        if (mPausedToSearch) {
            mPausedToSearch = false;
        }
        if (mTranscriptView != null) {
            mTranscriptView.changeTopSubtitleMode();
            if (mHasAsyncTranslatedTranscript) {
                mTranscriptView.setAsyncTranslationVisible(true);
            } else {
                mTranscriptView.setAsyncTranslationVisible(false);
            }
            if (!mOnRangePlay) {
                mTranscriptToolbar.setVisibility(View.GONE);
            }
        }
        if (mTranscriptWebView != null) {
            if (mHasAsyncTranslatedTranscript) {
                mTranscriptWebView.setAsyncTranslationVisible(true);
            } else {
                mTranscriptWebView.setAsyncTranslationVisible(false);
            }
            if (!mOnRangePlay) {
                mTranscriptToolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the timer. A pause caused by a search keeps the toolbar hidden; any other pause shows
     * it again for either transcript view.
     */
    @Override
    public void onPaused() {
        Log.d(TAG, "*** onPaused");
        if (mTimer != null) {
            mTimer.stop();
        }

        if (mTranscriptView != null) {
            if (!mPausedToSearch) {
                mTranscriptToolbar.setVisibility(View.VISIBLE);
            }
        }

        if (mTranscriptWebView != null) {
            if (!mPausedToSearch) {
                mTranscriptToolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the toolbar and, for the subtitle list, clears the selected row.
     */
    @Override
    public void onStopped() {
        Log.d(TAG, "*** onStopped");
        if (mTimer != null) mTimer.stop();

        if (mTranscriptView != null) {
            mTranscriptToolbar.setVisibility(View.VISIBLE);
            mTranscriptView.clearTranscriptItemSelection();
        }

        if (mTranscriptWebView != null) {
            mTranscriptToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBuffering(boolean isBuffering) {
        Log.d(TAG, "*** onBuffering");
    }

    @Override
    public void onSeekTo(int time) {
        Log.d(TAG, "*** onSeekTo: " + time);
    }

    /**
     * Receives the playback time in milliseconds. During normal play the list scrolls to the
     * subtitle covering that time; during range play it only highlights it. The list calls receive
     * the raw milliseconds; the converted seconds are only logged.
     */
    @Override
    public void onTimeElapsed(int time) {
        int seconds = DateUtil.convertMillisToSeconds(time);
        Log.d(TAG, "*** onTimeElapsed: millis = " + time + ", seconds = " + seconds);
        if (mHasTranscript) {
            if (mTranscriptView != null) {
                if (!mOnRangePlay) {
                    int position = mTranscriptView.scrollToTimedPosition(time);
                    // A negative position means no subtitle covers the time and nothing is logged.
                    if (position >= 0) {
                        Log.d(TAG, "*** scrollToTimedPosition: position = " + position);
                    }
                } else {
                    int position = mTranscriptView.highlightTimedPosition(time);
                    Log.d(TAG, "*** highlightTimedPosition: position = " + position);
                }
            }
        }
        // Async translations are looked up by time independently of mHasTranscript and of range
        // play, so they keep updating in both modes.
        if (mHasAsyncTranslatedTranscript) {
            if (mTranscriptView != null) {
                TimedText timedText = mTranscriptView.showAsyncTranslatedSubtitle(time);
                if (timedText != null) {
                    Log.d(TAG, "*** showAsyncTranslatedTimedText: text = " + timedText.getText());
                }
            }
        }
    }

    /**
     * Only the flag is updated here; onTimeElapsed and onPlaying read it.
     */
    @Override
    public void onRangePlayStart(int millis) {
        mOnRangePlay = true;
    }

    @Override
    public void onRangePlayStop(int seconds) {
        mOnRangePlay = false;
    }

    /**
     * The two transcript buttons act as a switch: checking one hides the other view and shows its
     * own, while unchecking only hides the transcript content of that button's view. The
     * translation button just toggles the translation lines of the subtitle list.
     */
    @Override
    public void onToolbarButtonCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.toggleButtonTranslation) {
            if (mTranscriptView != null) {
                mTranscriptView.setTranslationVisible(isChecked);
            }
        } else if (buttonView.getId() == R.id.toggleButtonTranscript) {
            if (mTranscriptView != null) {
                if (isChecked) {
                    if (mTranscriptWebView != null) {
                        mTranscriptWebView.setVisibility(View.GONE);
                    }
                    mTranscriptView.setVisibility(View.VISIBLE);
                    mTranscriptView.setTranscriptVisible(true);
                } else {
                    mTranscriptView.setTranscriptVisible(false);
                }
            }
        } else if (buttonView.getId() == R.id.toggleButtonTranscriptWebView) {
            if (mTranscriptWebView != null) {
                if (isChecked) {
                    if (mTranscriptView != null) {
                        mTranscriptView.setVisibility(View.GONE);
                    }
                    mTranscriptWebView.setVisibility(View.VISIBLE);
                    mTranscriptWebView.setTranscriptVisible(true);
                    if (!mHasTranscriptUrlLoaded) {
                        // The page is loaded on the first check only; mVideo is non-null here
                        // because the web view is created only for a video with a link.
                        mTranscriptWebView.loadUrl(mVideo.getTranscriptLink());
                        mHasTranscriptUrlLoaded = true;
                    }
                } else {
                    mTranscriptWebView.setTranscriptVisible(false);
                }
            }
        }
    }

    /**
     * Builds linguistic context JSON from the token's attribute map plus the sentence, then either
     * fetches a dictionary entry by the token's TAG_ID or runs a search in the search view. In
     * both branches playback is paused if it was playing, with mPausedToSearch set so collapsing
     * the panel resumes it.
     */
    @Override
    public void onWordClick(TimedText timedText, ClickableTextView.Token token, int wordIndex) {
        final String tokenText = token.getToken();
        // Tokens that TextParser classes as symbols are ignored with no search and no pause.
        if (TextParser.isSymbol(tokenText)) return;

        // adds linguistic context data
        Map<String, Object> dataMap = new HashMap<String, Object>();
        if (token.containsAttribute("linguisticContext")) {
            dataMap = (Map<String, Object>) token.getAttribute("linguisticContext");
        }
        dataMap.put("sentence", timedText.getText());
        mLinguisticContext = new Gson().toJson(dataMap);
        Log.d(TAG, String.format("*** linguisticContext: token = %s --> %s", token.getToken(), mLinguisticContext));

        // The entry-id lookup is used when the token carries TAG_ID and the option is not 3;
        // option 3 always goes to the sentence search below.
        if (mDictionarySearchOption != 3
                && token.containsAttribute("TAG_ID")) {
            String tagId = (String) token.getAttribute("TAG_ID");
            expandDictionarySearchView();

            // The flag is set before pausing so that onPaused, if it follows, already sees it and
            // keeps the toolbar hidden.
            if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                mPausedToSearch = true;
                mAudioPlayer.pause();
                if (!mAudioPlayerController.isShowing()) {
                    mAudioPlayerController.show();
                }
            }
            // The lookup is asynchronous; the panel is opened first so the result appears in a
            // visible view.
            getDictionaryWordEntry(mSourceLanguage, mTargetLanguage, tagId, tokenText);
        } else {
            // Posted to the UI thread. Option 2 opens the panel and appends the word to the
            // current keyword, option 3 searches the whole subtitle text, and any other option
            // searches just the word.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDictionarySearchOption == 2) {
                        expandDictionarySearchView();
                        mDictionarySearchView.appendSearchKeyword(token.getToken());
                    } else if (mDictionarySearchOption == 3) {
                        mDictionarySearchView.search(timedText.getText(), false);
                    } else {
                        mDictionarySearchView.search(token.getToken(), false);
                    }
                }
            });

            if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                mPausedToSearch = true;
                mAudioPlayer.pause();
                if (!mAudioPlayerController.isShowing()) {
                    mAudioPlayerController.show();
                }
            }
        }

    }

    /**
     * A row tap pauses playback without setting mPausedToSearch, so collapsing the panel
     * afterwards does not resume it.
     */
    @Override
    public void onTranscriptItemClick(TimedText timedText, int position) {
        Log.d(TAG, "*** onTranscriptItemClick: position = " + position);
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
            if (!mAudioPlayerController.isShowing()) {
                mAudioPlayerController.show();
            }
        }
    }

    /**
     * Converts the row's SRT start and end stamps to milliseconds and plays just that range with a
     * new RangePlayTimer, whose start and stop callbacks toggle mOnRangePlay.
     */
    @Override
    public void onTranscriptItemPlayButtonClick(TimedText timedText, int position) {
        Log.d(TAG, "*** onTranscriptItemPlayButtonClick: position = " + position);
        int startMillis = (int)DateUtil.convertSRTPeriodFormatToMillis(timedText.getStartTime());
        int endMillis = (int)DateUtil.convertSRTPeriodFormatToMillis(timedText.getEndTime());
        RangePlayTimer timer = new RangePlayTimer(mAudioPlayer, startMillis, endMillis);
        timer.setRangePlayTimerListener(this);
        timer.play();
    }

    @Override
    public void onBuyButtonClick() {
        startActivity(new Intent(getApplicationContext(), StoreActivity.class));
    }

    @Override
    public void onAudioRecordButtonClick(String textToken) {

    }

    /**
     * Same flow as the search branch of onWordClick, except that the web view supplies both the
     * selected text and the context JSON; option 3 and the default option both search the selected
     * text.
     */
    @Override
    public void onWebViewSelectionClick(final String text, String linguisticContext) {
        mLinguisticContext = linguisticContext;
        Log.d(TAG, String.format("*** linguisticContext: text = %s --> %s", text, linguisticContext));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDictionarySearchOption == 2) {
                    expandDictionarySearchView();
                    mDictionarySearchView.appendSearchKeyword(text);
                } else if (mDictionarySearchOption == 3) {
                    mDictionarySearchView.search(text, false);
                } else {
                    mDictionarySearchView.search(text, false);
                }
            }
        });

        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mPausedToSearch = true;
            mAudioPlayer.pause();
            if (!mAudioPlayerController.isShowing()) {
                mAudioPlayerController.show();
            }
        }
    }

    /**
     * Also forwards the option to the web view as its selection mode, so selections there follow
     * the same option.
     */
    @Override
    public void onDictionarySearchOptionChanged(int option, DictionarySite dictionarySite) {
        mDictionarySearchOption = option;
        if (mTranscriptWebView != null) {
            mTranscriptWebView.setSelectionMode(option);
        }
    }

    /**
     * Exact-match searches and option 3 carry no linguistic context. The tracked event name includes
     * the option; for example, option 2 gives "dictionarySearch_2". Entry-id lookups log
     * "dictionarySearch_0".
     */
    @Override
    public void onDictionarySearched(int option, DictionarySite dictionarySite, String url, String originalWord, String word, boolean exactMatch) {
        // Opens the panel only if it is fully collapsed; see expandDictionarySearchView.
        expandDictionarySearchView();

        if (exactMatch) {
            mLinguisticContext = null;
        }
        // Clears the definition field for the new search; onDictionaryPageLoaded refills it when
        // the page yields a definition.
        mDictionarySearchView.setDefinitionEditText("");

        Map<String, Object> dataMap = new HashMap<String, Object>();
        Gson gson = new Gson();
        if (mLinguisticContext != null && option != 3) {
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            dataMap = gson.fromJson(mLinguisticContext, type);
        }
        dataMap.put("query", originalWord);
        dataMap.put("sl", dictionarySite.getSourceLanguage());
        dataMap.put("tl", dictionarySite.getTargetLanguage());
        dataMap.put("dic", dictionarySite.getId());
        dataMap.put("chnl", mVideo.getChannelId());
        dataMap.put("src", mVideo.getId());
        String searchData = gson.toJson(dataMap);

        getTorvodorTracker().trackEvent(SCREEN_NAME, "dictionarySearch_" + option, searchData);
    }

    /**
     * The definition field is filled only for a non-empty definition. mSearchedWord is overwritten
     * on every page load with the word the search field shows.
     */
    @Override
    public void onDictionaryPageLoaded(int option, DictionarySite dictionarySite, String pageUrl, String originalWord, String word, String docType, String html, Vocabulary vocabulary) {
        if (vocabulary != null && vocabulary.getDefinition() != null && !vocabulary.getDefinition().equals("")) {
            final String definition = vocabulary.getDefinition();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDictionarySearchView.setDefinitionEditText(definition);
                }
            });
        }
        mSearchedWord = word;
    }

    /**
     * Returns false for option 3 or a null vocabulary. Otherwise fills in the word, context,
     * dictionary site and URL, the source details and the timestamps, then returns the result of
     * saveVocabulary.
     */
    @Override
    public boolean onDictionarySaved(int option, DictionarySite dictionarySite, String pageUrl, String originalWord, String word, Vocabulary vocab) {
        if (option == 3) return false;

        if (vocab == null) return false;
        // The word is replaced by the original query, and saveVocabulary compares it with
        // mSearchedWord; a mismatch means nothing is saved.
        vocab.setWord(originalWord);
        vocab.setLinguisticContext(mLinguisticContext);
        vocab.setDictionarySearchSite(dictionarySite.getId());
        vocab.setDictionarySearchUrl(pageUrl);

        // The channel type is stored both as a field and as an attribute; the channel and content
        // ids are set only when a video exists.
        vocab.setSourceChannelType(3);
        if (mVideo != null) {
            vocab.setSourceChannelId(mVideo.getChannelId());
            vocab.setSourceContentType("video");
            vocab.setSourceContentId(mVideo.getId());
        }
        if (mVideo != null) {
            vocab.setAttribute("sourceChannelId", mVideo.getChannelId());
        }
        vocab.setAttribute("sourceChannelType", 3);
        vocab.setAttribute("sourceContentType", "video");
        // Any definitions attribute is copied into the JSON text, wrapped as {"definitions": ...}.
        if (vocab.containsAttributeKey("definitions")) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("definitions", vocab.getAttribute("definitions"));
            vocab.setJsonText(new Gson().toJson(dataMap));
        }

        // All three timestamps share one UTC millisecond value, so the created, updated and
        // uploaded times are equal on each save.
        long nowUtcMillis = DateUtil.getUTCDateTime().getMillis();
        vocab.setCreatedAt(nowUtcMillis);
        vocab.setUpdatedAt(nowUtcMillis);
        vocab.setUploadedAt(nowUtcMillis);

        return saveVocabulary(vocab);
    }

    private void doBindService() {
        if (mAudioPlayerIntent == null) {
            Log.d(TAG, "*** bindService");
            mAudioPlayerIntent = new Intent(this, AudioPlayerService.class);
            bindService(mAudioPlayerIntent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds only after a completed connection, because mAudioServiceBound is set at the end of
     * onServiceConnected and cleared on disconnect.
     */
    private void doUnbindService() {
        if (mAudioServiceBound) {
            unbindService(mAudioServiceConnection);
            mAudioServiceBound = false;
        }
    }

    /**
     * Carries out the playback setup that onCreate leaves undone: the service is handed to the
     * player view, the content URL, title and cover image are applied, and the subtitle downloads
     * are queued.
     */
    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "*** onServiceConnected");
            // The cast requires the service to return its own AudioServiceBinder from onBind.
            AudioPlayerService.AudioServiceBinder binder = (AudioPlayerService.AudioServiceBinder) service;
            mAudioService = binder.getService();

            mAudioPlayer.setAudioPlayerService(mAudioService);
            // The service reports player state to the controller, and the controller's
            // PlaybackEventListener is this activity, which is how onPlaying and the other
            // playback callbacks arrive.
            mAudioService.setMediaPlayerStateListener(mAudioPlayerController);

            if (mVideo != null) {
                String contentUrl = VideoDataHelper.getContentResourceUrl(mVideo);
                if (contentUrl != null) {
                    mAudioService.setDataSource(contentUrl);
                    mAudioService.setAudioTitle(mVideo.getTitle());
                }
                String coverFileUrl = VideoDataHelper.getLargeThumbnailUrl(mVideo);
                if (coverFileUrl != null && !coverFileUrl.trim().equals("")) {
                    mAudioPlayer.setThumbnailImage(coverFileUrl);
                }
                mAudioPlayer.setTitle(mVideo.getTitle());

                // Requests the source-language subtitle whenever one exists in standard or premium
                // form.
                if (VideoDataHelper.hasSubtitle(mVideo, mSourceLanguage, "standard")
                        || VideoDataHelper.hasSubtitle(mVideo, mSourceLanguage, "premium")) {
                    downloadSubtitle(mVideo, mSourceLanguage, "standard");
                }

                // Translated subtitles are fetched only when the languages differ, preferring
                // syncTranslated over standard. Example: source "es", target "en", with both kinds
                // present in "en", requests only syncTranslated.
                if (!mSourceLanguage.equalsIgnoreCase(mTargetLanguage)) {
                    if (VideoDataHelper.hasSubtitle(mVideo, mTargetLanguage, "syncTranslated")) {
                        downloadTranslatedSubtitle(mVideo, mTargetLanguage, "syncTranslated");
                    } else if (VideoDataHelper.hasSubtitle(mVideo, mTargetLanguage, "standard")) {
                        downloadTranslatedSubtitle(mVideo, mTargetLanguage, "standard");
                    }
                }
            }

            // Marks the binding so that onDestroy unbinds.
            mAudioServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "*** onServiceDisconnected");
            mAudioServiceBound = false;
            mAudioService = null;
        }
    };

    /**
     * Slides the panel to offset 0.3 only when it is fully collapsed at 0; an already open panel
     * keeps its position.
     */
    private void expandDictionarySearchView(){
        if ( mLayoutSlidingUpPanel.getSlideOffset() == 0.0f )
            mLayoutSlidingUpPanel.smoothSlideTo(0.3f,0);
    }

    private void collapseDictionarySearchView(){
        mLayoutSlidingUpPanel.smoothSlideTo(0.0f,0);
    }

    /**
     * Refuses the save unless the word equals mSearchedWord, then enforces the size limit, and
     * then either updates an existing entry matched by languages, word and source content URL or
     * adds a new one. Returns true only when a database write ran without an exception.
     */
    protected boolean saveVocabulary(Vocabulary vocab) {
        if (vocab.getWord() == null || !vocab.getWord().equals(mSearchedWord)) {
            return false;
        }
            try {
                int vocabularySize = mVocabularyManager.getVocabularySize();
                // The limit is read from the "conf" preferences, 0 when absent, and a size equal
                // to the limit already blocks. Example: a limit of 500 with 500 saved words shows
                // the warning and returns false.
                int maxVocabularySize = AndroidUtil.getSharedPreferenceInt(getApplication(), "conf", "maxVocabularySize", 0);
                if (vocabularySize >= maxVocabularySize) {
                    showVocabularySizeExceedWarnDialog(maxVocabularySize);
                    return false;
                }
                Vocabulary entry = mVocabularyManager.findByWordAndSourceContentUrl(vocab.getSourceLanguage(), vocab.getTargetLanguage(), vocab.getWord(), vocab.getSourceContentUrl());
                if (entry != null) {
                    // Reusing the stored id makes the save an update of that row, so a second save
                    // of the same word in the same content does not add a duplicate.
                    vocab.setId(entry.getId());
                    mVocabularyManager.updateVocabularyEntry(vocab);
                    mPrevSavedWord = vocab.getWord();
                    Toast.makeText(this, getResources().getString(R.string.msg_saved_word, vocab.getWord()), Toast.LENGTH_SHORT).show();
                } else {
                    mVocabularyManager.addVocabularyEntry(vocab);
                    mPrevSavedWord = vocab.getWord();
                    Toast.makeText(this, getResources().getString(R.string.msg_saved_word, vocab.getWord()), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return false;
            }
            return true;
    }

    /**
     * Builds a one-button dialog with the limit inserted into its message; OK only dismisses it.
     */
    protected void showVocabularySizeExceedWarnDialog(int maxVocabularySize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_vocab_size_exceed)
                .setMessage(this.getString(R.string.dialog_message_vocab_size_exceed, maxVocabularySize));
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns null for signed-out users, which makes both subtitle downloads return early without
     * any message.
     */
    private static FileSvcApi getFileServiceEndpoint(Context context) {
        String baseUrl = AndroidUtil.getSecuredServiceUrl(context);
        FileSvcApi environmentService = null;
        if (UserSessionManager.getInstance(context).getSession().isSignedIn()) {
            environmentService = FileSvc.init(context, baseUrl);
        } else {
            environmentService = null;
        }
        return environmentService;
    }

    /**
     * Queues an asynchronous download of the source-language subtitle file and, on success, hands
     * the stream with the premium level and type 1 to VideoDataHelper to fill mTranscriptView.
     * Failures are logged and toasted.
     */
    private void downloadSubtitle(final Video video, final String language, final String format) {
        FileSvcApi fileService = getFileServiceEndpoint(getApplicationContext());
        if (fileService == null) return;

        // Only the source language is accepted, so a mismatched language queues nothing.
        if (!language.equalsIgnoreCase(mSourceLanguage)) return;

        UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
        Long userId = null;
        String deviceId = null;
        // User and device ids stay null for a signed-out session and are passed as such.
        if (session.isSignedIn()) {
            User me = session.getUser(getApplicationContext());
            userId = me.getId();
            deviceId = me.getUserDevice().getDeviceId();
        }
        final int premiumLevel = session.getPremiumLevel(getApplicationContext());
        Log.d(TAG, String.format("*** userId = %s", userId));

        String path = VideoDataHelper.getSubtitleFilename(video, language, format);
        if (path == null) return;
        // The flag and the checked transcript button are set when the request is queued, before
        // any response.
        mHasTranscriptLoaded = true;
        mTranscriptToolbar.setTranscriptButtonChecked(true);
        fileService.download(userId, deviceId, path)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Response<ResponseBody> response) {
                        // On success the body stream goes straight to the loader; on an HTTP error
                        // the code, message and error body are logged and the code and message are
                        // toasted.
                        if (response.isSuccess()) {
                            InputStream inputStream = response.body().byteStream();
                            try {
                                VideoDataHelper.loadSubtitleStreamToTranscriptView(premiumLevel, inputStream, mTranscriptView, 1);
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        } else {
                            String errorMsg = response.code() + " - " + response.message();
                            try {
                                ResponseBody errorBody = response.errorBody();
                                Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                            } catch (IOException e) {
                            }
                            Toast.makeText(AudioPlayerActivity.this, "Unable to fetch the subtitle: " + errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                        Toast.makeText(AudioPlayerActivity.this, "Unable to fetch the subtitle.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Same download path as downloadSubtitle, for the target language only. The format decides the
     * data type and loader number: "standard" sets the async flag, async data type and 2,
     * "syncTranslated" sets the sync flag, sync data type and 3, and any other format leaves 0
     * with no flag set.
     */
    private void downloadTranslatedSubtitle(final Video video, final String language, final String format) {
        FileSvcApi fileService = getFileServiceEndpoint(getApplicationContext());
        if (fileService == null) return;
        if (mSourceLanguage.equalsIgnoreCase(mTargetLanguage)) return;

        if (!language.equalsIgnoreCase(mTargetLanguage)) return;

        UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
        Long userId = null;
        String deviceId = null;
        if (session.isSignedIn()) {
            User me = session.getUser(getApplicationContext());
            userId = me.getId();
            deviceId = me.getUserDevice().getDeviceId();
        }
        final int premiumLevel = session.getPremiumLevel(getApplicationContext());
        Log.d(TAG, String.format("*** userId = %s", userId));

        String path = VideoDataHelper.getSubtitleFilename(video, language, format);
        if (path == null) return;
        // A translation needs the subtitle list, so when the transcript comes only from the web
        // page no translation is queued.
        if (mTranscriptView == null) return;

        int type = 0;
        if (format.equalsIgnoreCase("standard")) {
            mHasAsyncTranslatedTranscript = true;
            mTranscriptView.setTranslationDataType(TranscriptAdapter.TRANSLATION_ASYNC_DATA);
            mTranscriptToolbar.setTranslationButtonChecked(true);
            type = 2;
        } else if (format.equalsIgnoreCase("syncTranslated")) {
            mHasSyncTranslatedTranscript = true;
            mTranscriptView.setTranslationDataType(TranscriptAdapter.TRANSLATION_SYNC_DATA);
            mTranscriptToolbar.setTranslationButtonChecked(true);
            type = 3;
        }

        final int fType = type;
        fileService.download(userId, deviceId, path)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Response<ResponseBody> response) {
                        if (response.isSuccess()) {
                            InputStream inputStream = response.body().byteStream();
                            try {
                                VideoDataHelper.loadSubtitleStreamToTranscriptView(premiumLevel, inputStream, mTranscriptView, fType);
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        } else {
                            String errorMsg = response.code() + " - " + response.message();
                            try {
                                ResponseBody errorBody = response.errorBody();
                                Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                            } catch (IOException e) {
                            }
                            Toast.makeText(AudioPlayerActivity.this, "Unable to fetch the subtitle: " + errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                        Toast.makeText(AudioPlayerActivity.this, "Unable to fetch the subtitle.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Like the file endpoint, null when signed out, so entry lookups then do nothing.
     */
    private static DictionarySvcApi getDictionaryServiceEndpoint(Context context) {
        String baseUrl = AndroidUtil.getSecuredServiceUrl(context);
        DictionarySvcApi environmentService = null;
        if (UserSessionManager.getInstance(context).getSession().isSignedIn()) {
            environmentService = DictionarySvc.init(context, baseUrl);
        } else {
            environmentService = null;
        }
        return environmentService;
    }

    /**
     * On success, shows the entry in the search view and tracks it as "dictionarySearch_0", with
     * the dictionary recorded as "torvodor". Any linguistic context JSON is merged into the
     * tracked data.
     */
    private void getDictionaryWordEntry(final String sourceLanguage, final String targetLanguage, String entryId, final String query) {
        DictionarySvcApi dictionaryService = getDictionaryServiceEndpoint(getApplicationContext());
        if (dictionaryService == null) return;

        UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
        Long userId = null;
        String deviceId = null;
        if (session.isSignedIn()) {
            User me = session.getUser(getApplicationContext());
            userId = me.getId();
            deviceId = me.getUserDevice().getDeviceId();
        }
        Log.d(TAG, String.format("*** userId = %s", userId));

        dictionaryService.getWordEntry(entryId, userId, deviceId, sourceLanguage, targetLanguage)
                .enqueue(new Callback<WordEntry>() {
                    @Override
                    public void onResponse(Response<WordEntry> response) {
                        if (response.isSuccess()) {
                            WordEntry wordEntry = response.body();
                            mDictionarySearchView.showDictionary(wordEntry);

                            Map<String, Object> dataMap = new HashMap<String, Object>();
                            Gson gson = new Gson();
                            // Unlike onDictionarySearched, the context is merged here regardless
                            // of option; this lookup is reached only when the option is not 3.
                            if (mLinguisticContext != null) {
                                Type type = new TypeToken<Map<String, Object>>(){}.getType();
                                dataMap = gson.fromJson(mLinguisticContext, type);
                            }
                            dataMap.put("query", query);
                            dataMap.put("entryId", wordEntry.getId());
                            dataMap.put("word", wordEntry.getWord());
                            dataMap.put("sl", sourceLanguage);
                            dataMap.put("tl", targetLanguage);
                            dataMap.put("dic", "torvodor");
                            dataMap.put("chnl", mVideo.getChannelId());
                            dataMap.put("src", mVideo.getId());
                            String searchData = gson.toJson(dataMap);

                            getTorvodorTracker().trackEvent(SCREEN_NAME, "dictionarySearch_0", searchData);
                        } else {
                            String errorMsg = response.code() + " - " + response.message();
                            try {
                                ResponseBody errorBody = response.errorBody();
                                Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                            } catch (IOException e) {
                            }
                            Toast.makeText(AudioPlayerActivity.this, "Unable to fetch the dictionary word entry: " + errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                        Toast.makeText(AudioPlayerActivity.this, "Unable to fetch the dictionary word entry.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Returns an endpoint in both cases; the extra true argument is passed only for signed-in
     * users.
     */
    private static VideoSvcApi getVideoServiceEndpoint(Context context) {
        String baseUrl = AndroidUtil.getSecuredServiceUrl(context);
        VideoSvcApi environmentService = null;
        if (UserSessionManager.getInstance(context).getSession().isSignedIn()) {
            environmentService = VideoSvc.init(context, baseUrl, true);
        } else {
            environmentService = VideoSvc.init(context, baseUrl);
        }
        return environmentService;
    }

    /**
     * Builds a UserVideo from the current user and the video, then posts it asynchronously. On
     * success it sends the ACTION_ADD_TO_MY_AUDIO broadcast and a success toast; on an HTTP error
     * or failure it logs and shows the failure toast.
     */
    private void addVideoToMyPlaylist(Video video) {
        VideoSvcApi videoService = getVideoServiceEndpoint(getApplicationContext());
        UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
        // Expects a signed-in user; onOptionsItemSelected sends signed-out sessions to
        // AuthActivity before reaching here.
        User me = session.getUser(getApplicationContext());
        long userId = me.getId();
        String userValidator = me.getUserDevice().getDeviceId();
        UserVideo entry = new UserVideo();
        entry.setUserId(userId);
        entry.setUsername(me.getUsername());
        entry.setVideoId(video.getId());
        entry.setChannelId(video.getChannelId());
        entry.setChannelType(video.getChannelType());

        if (videoService == null) return;

        Call<String> call = videoService.insertUserVideo(userId, userValidator, entry);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String result = response.body();
                    Intent broadcastIntent = new Intent("com.torvodor.reader.ACTION_ADD_TO_MY_AUDIO");
                    sendBroadcast(broadcastIntent);
                    Toast.makeText(AudioPlayerActivity.this, R.string.msg_success_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                } else {
                    String errorMsg = response.code() + " - " + response.message();
                    try {
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errorMsg + ": " + errorBody.string());
                    } catch (IOException e) {
                    }
                    Toast.makeText(AudioPlayerActivity.this, R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                Toast.makeText(AudioPlayerActivity.this, R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each touch toggles the controller. When the controller appears while audio is paused and the
     * action bar is hidden, a delayed HIDE_ACTIONBAR message is posted.
     */
    private AudioPlayerView.OnTouchListener mAudioPlayerTouchListener = new AudioPlayerView.OnTouchListener() {
        @Override
        public void onAudioPlayerViewTouched(MotionEvent event) {
            Log.d(TAG, "*** AudioPlayer:onTouch = ACTION_UP");
            ActionBar actionBar = getSupportActionBar();
            if (!mAudioPlayerController.isShowing()) {
                mAudioPlayerController.show();
                if (actionBar != null && !actionBar.isShowing()) {
                    if (!mAudioPlayer.isPlaying()) {
                        Message msg = Message.obtain();
                        msg.what= HIDE_ACTIONBAR;
                        mActionBarHideHandler.sendMessageDelayed(msg, 3000);
                    }
                }
            } else {
                mAudioPlayerController.hide();
                if (actionBar != null) {
                    actionBar.isShowing();
                }
            }
        }
    };

    /**
     * Handles delayed HIDE_ACTIONBAR messages on the thread that created it, which is the
     * activity's main thread, since the handler is built in a field initializer.
     */
    private static class ActionBarHideHandler extends Handler {
        private final WeakReference<AudioPlayerActivity> mActivityRef;

        public ActionBarHideHandler(AudioPlayerActivity activity) {
            mActivityRef = new WeakReference<AudioPlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "*** handleMessage: msg = " + msg.what);
            switch (msg.what) {
                case HIDE_ACTIONBAR:
                    // Removes any other queued HIDE_ACTIONBAR first, so several posts close
                    // together are handled once.
                    removeMessages(HIDE_ACTIONBAR);
                    ActionBar actionBar = mActivityRef.get().getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.isShowing();
                    }
                    break;
            }
        }
    }
}
