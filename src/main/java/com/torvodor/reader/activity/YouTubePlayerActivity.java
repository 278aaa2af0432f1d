/*
 * Plays one YouTube video with a synced transcript, optional translated subtitles, an optional web
 * transcript page and a sliding dictionary panel that can save looked-up words to a local
 * vocabulary store. onCreate reads the Video from the intent, decides which transcript views to
 * build and wires every callback to this activity. onInitializationSuccess then cues the video and
 * starts async subtitle downloads that fill mTranscriptView. While playing, a YouTubeTimer drives
 * onTimeElapsed to scroll or highlight the current line. Word taps and selections pause the
 * player, record a linguistic context and open the dictionary, and saving needs
 * onDictionaryPageLoaded to have recorded the same word first.
 */
package com.torvodor.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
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

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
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
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.media.YouTubeFailureRecoveryActivity;
import com.torvodor.reader.lib.media.YouTubeRangePlayTimer;
import com.torvodor.reader.lib.media.YouTubeTimer;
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

import retrofit2.Response;

/**
 * Implements seven callback interfaces so that the transcript views, toolbar, dictionary panel,
 * player and both timers all report back here. The flags this activity keeps are the only shared
 * state between them.
 */
public class YouTubePlayerActivity extends YouTubeFailureRecoveryActivity implements
        DictionarySearchView.DictionarySearchCallbacks, TranscriptToolbar.TranscriptToolbarCallbacks,
        TranscriptView.TranscriptCallbacks, TranscriptWebView.TranscriptWebViewCallbacks,
        YouTubePlayer.OnFullscreenListener, YouTubeTimer.YouTubeTimerListener, YouTubeRangePlayTimer.RangePlayTimerListener {

    private static final String TAG = YouTubePlayerActivity.class.getSimpleName();
    /**
     * Serves as both the screen name for screen tracking and the event category for dictionary
     * search events.
     */
    private static final String SCREEN_NAME = "YouTubePlayer";
    /**
     * Message code for the delayed action bar hide. Every post of it in this class uses a 3000 ms
     * delay, and onPause, onStop and onDestroy remove pending ones so no hide fires after the
     * screen leaves.
     */
    private static final int HIDE_ACTIONBAR = 1;

    /**
     * Intent extra key whose value is read with getSerializableExtra and cast to Video.
     */
    public static final String PARAM_NAME_DATA = "data";

    /**
     * Built at field initialization, before onCreate. It holds the activity only through a weak
     * reference, so a queued delayed message does not keep the activity alive.
     */
    private ActionBarHideHandler mActionBarHideHandler = new ActionBarHideHandler(this);

    /**
     * Null when the intent carries no video extra; onCreate then keeps English as the source
     * language.
     */
    private Video mVideo;
    /**
     * Taken from the video's language in onCreate; if this differs from mTargetLanguage (ignoring
     * case), a translated subtitle is looked for.
     */
    private String mSourceLanguage;
    /**
     * Always the user's language from AndroidUtil, set in setSourceLanguage and never taken from
     * the video.
     */
    private String mTargetLanguage;

    private YouTubePlayerFragment mFragmentYouTube;
    private YouTubePlayer mPlayer;
    /**
     * Created only in onInitializationSuccess, so it is null until the player is ready; lifecycle
     * callbacks check for null before stopping it.
     */
    private YouTubeTimer mTimer;
    /**
     * Last value reported through onFullscreen by the player.
     */
    private boolean mFullscreen;
    /**
     * Created in onCreate but attached to the player only in onInitializationSuccess, when the
     * player exists.
     */
    private MyPlayerStateChangeListener mPlayerStateChangeListener;
    private MyPlaybackEventListener mPlaybackEventListener;

    private SlidingUpPanelLayout mLayoutSlidingUpPanel;
    /**
     * Holds whichever transcript views onCreate adds; switching between them is done only by
     * changing each child's visibility.
     */
    private FrameLayout mLayoutTranscript;

    private TranscriptView mTranscriptView;
    private TranscriptWebView mTranscriptWebView;
    /**
     * True when the video has a standard or premium subtitle in its language; onTimeElapsed only
     * moves the transcript when this is set.
     */
    private boolean mHasTranscript;
    /**
     * Set in downloadTranslatedSubtitle when a syncTranslated download is started, before the
     * response arrives.
     */
    private boolean mHasSyncTranslatedTranscript;
    /**
     * Set when a standard-type target-language subtitle download is started. onPlaying and
     * onTimeElapsed read it to show the async translation line.
     */
    private boolean mHasAsyncTranslatedTranscript;
    /**
     * True when the video has a web transcript link, which means mTranscriptWebView was created.
     */
    private boolean mHasTranscriptUrl;
    /**
     * Set just before the original subtitle request is sent, whether or not that request later
     * succeeds.
     */
    private boolean mHasTranscriptLoaded;
    /**
     * Keeps the web transcript page from loading twice. It is set either when onCreate loads the
     * page directly or on the first toggle to the web view.
     */
    private boolean mHasTranscriptUrlLoaded;
    /**
     * True between onRangePlayStart and onRangePlayStop. It makes ticks highlight the line instead
     * of scrolling to it, and keeps the toolbar visible while playing.
     */
    private boolean mOnRangePlay;

    private TranscriptToolbar mTranscriptToolbar;

    private DictionarySearchView mDictionarySearchView;
    /**
     * Dictionary search mode, 1 by default and replaced by onDictionarySearchOptionChanged. Mode 2
     * appends to the search keyword, and mode 3 searches in place without a word entry lookup or
     * linguistic context.
     */
    private int mDictionarySearchOption = 1;
    /**
     * JSON of a map holding the tapped sentence plus any token attributes, or a string supplied by
     * the web view. A new search resets it to null, and it is copied into saved vocabulary and
     * analytics events.
     */
    protected String mLinguisticContext;
    protected VocabularyDBHelper mVocabularyDatabaseHelper;
    protected VocabularyManager mVocabularyManager;
    /**
     * Word most recently inserted or updated by saveVocabulary.
     */
    protected String mPrevSavedWord = null;
    /**
     * Word recorded by onDictionaryPageLoaded; saveVocabulary refuses any vocabulary whose word is
     * not equal to this.
     */
    protected String mSearchedWord = null;

    /**
     * True only when a word search paused playback. onPanelCollapsed resumes play just in that
     * case, and onPaused leaves the toolbar hidden for it.
     */
    private boolean mPausedToSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "*** onCreate");

        super.onCreate(savedInstanceState);

        // Status bar is colored before the content view is inflated so the player screen opens
        // with it already set.
        setStatusBarColor(ContextCompat.getColor(this, R.color.yg__black));

        setContentView(R.layout.activity_youtube_player);

        // The manager is a singleton: it is initialized with this helper and then fetched. An open
        // failure is only logged, and saveVocabulary catches any later exception.
        mVocabularyDatabaseHelper = new VocabularyDBHelper(getApplicationContext());
        VocabularyManager.initializeInstance(mVocabularyDatabaseHelper);
        mVocabularyManager = VocabularyManager.getInstance();
        try {
            mVocabularyManager.openDatabase();
        } catch (Exception e) {
            Log.e(TAG, "VocabularyManager failed to open!", e);
        }

        // Cast assumes the extra, when present, is a serialized Video.
        Video data = (Video) getIntent().getSerializableExtra(PARAM_NAME_DATA);
        if (data == null) {
            // complain is called, but execution of this method continues afterwards with a null
            // video.
            complain(TAG, "Oops! No data to play.");
        }
        mVideo = data;

        // default source language is English
        String sourceLanguage = "en";
        // The English default is replaced only when a video was passed.
        if (mVideo != null) {
            sourceLanguage = mVideo.getLanguage();
        }

        // The action bar overlays the player with no title, home or up affordance. The touch
        // listener and the hide handler show and hide it.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(0xAA000000));
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mLayoutTranscript = (FrameLayout) findViewById(R.id.layoutTranscript);

        // initialize is asynchronous: this activity is the listener, so onInitializationSuccess
        // later receives the player. The touch listener goes on the fragment's own view so taps on
        // the video can re-show the action bar.
        mFragmentYouTube = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.fragmentYouTube);
        mFragmentYouTube.initialize("YOUR_YOUTUBE_API_KEY", this);
        mFragmentYouTube.getView().setOnTouchListener(mYouTubePlayerTouchListener);
        // Listener objects are made here but attached only once a player instance exists.
        mPlayerStateChangeListener = new MyPlayerStateChangeListener();
        mPlaybackEventListener = new MyPlaybackEventListener();

        mTranscriptToolbar = (TranscriptToolbar) findViewById(R.id.transcriptToolbar);
        mTranscriptToolbar.setCallbackContainer(this);

        // Check if the subtitle files exist
        if (mVideo != null && (VideoDataHelper.hasSubtitle(mVideo, sourceLanguage, "standard")
                || VideoDataHelper.hasSubtitle(mVideo, sourceLanguage, "premium"))) {
            // Either a standard or a premium subtitle in the source language is enough to build
            // the native transcript view.
            mHasTranscript = true;

            // Built on the application context and given the video information help text until
            // subtitle lines arrive.
            mTranscriptView = new TranscriptView(getApplicationContext());
            mLayoutTranscript.addView(mTranscriptView);
            mTranscriptView.setCallbackContainer(this);
            mTranscriptView.showHelpMessage(
                    VideoDataHelper.getVideoInformationHtml(getApplicationContext(), mVideo));
        }

        // Check if the video has the web transcripts
        if (VideoDataHelper.hasTranscriptLink(mVideo)) {
            // A web transcript link always gets a TranscriptWebView, even when a native transcript
            // also exists.
            mHasTranscriptUrl = true;

            mTranscriptWebView = new TranscriptWebView(getApplicationContext());
            mLayoutTranscript.addView(mTranscriptWebView);

            mTranscriptWebView.setPageLanguage(sourceLanguage);
            mTranscriptWebView.showHelpMessage(
                    VideoDataHelper.getVideoInformationHtml(getApplicationContext(), mVideo));

            // With both transcripts, the native one is shown first and the web page stays hidden
            // and unloaded. The toolbar toggle loads the page on first use.
            if (mHasTranscript) {
                mTranscriptToolbar.setTranscriptWebViewButtonVisible(true);
                mTranscriptWebView.setVisibility(View.GONE);
            }
            else {
                if (mTranscriptView != null) {
                    mTranscriptView.setVisibility(View.GONE);
                }

                // Web-only case: the page loads at once, the web toggle starts checked and the
                // native transcript toggle is hidden. mHasTranscriptUrlLoaded is set so the toggle
                // does not load it again.
                mTranscriptWebView.setVisibility(View.VISIBLE);
                mTranscriptWebView.loadUrl(mVideo.getTranscriptLink());

                mTranscriptToolbar.setTranscriptWebViewButtonChecked(true);
                mTranscriptToolbar.setTranscriptButtonVisible(false);

                mHasTranscriptUrlLoaded = true;
            }

            // Callbacks are attached after loadUrl in the web-only case, so selection callbacks
            // reach this activity once the page can be interacted with.
            mTranscriptWebView.setCallbackContainer(this);
        }
        else {
            // Without a link, the web transcript toggle is hidden from the toolbar.
            mTranscriptToolbar.setTranscriptWebViewButtonVisible(false);
        }

        // When there is no subtitle & no web transcript link, create an empty TranscriptView to show the help message
        if (!mHasTranscript && !mHasTranscriptUrl) {
            // After this block at least one transcript view exists. mTranscriptView is null only
            // when there is a web transcript and no subtitle.
            mTranscriptView = new TranscriptView(getApplicationContext());
            mLayoutTranscript.addView(mTranscriptView);
            mTranscriptView.setCallbackContainer(this);
            mTranscriptView.showHelpMessage(
                VideoDataHelper.getVideoInformationHtml(getApplicationContext(), mVideo));
        }

        mDictionarySearchView = (DictionarySearchView) findViewById(R.id.viewDicSearch);
        mDictionarySearchView.setCallbackContainer(this);
        // Marks the search view as parsable, set before languages are applied.
        mDictionarySearchView.setParsable(true);

        // Must run after the dictionary view and transcript views exist, because setSourceLanguage
        // pushes both languages into them.
        setSourceLanguage(sourceLanguage);

        // Set the callback listener when the PanelState changes.
        mLayoutSlidingUpPanel = (SlidingUpPanelLayout) findViewById(R.id.slidingLayout);
        // Only the collapse event is acted on; the other panel states are ignored.
        mLayoutSlidingUpPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View view, float v) {
            }

            @Override
            public void onPanelCollapsed(View view) {
                // Playback resumes on collapse only if a word search caused the pause and the
                // player is not already playing. A pause the user made stays paused.
                if (mPlayer != null && !mPlayer.isPlaying() && mPausedToSearch) {
                    mPlayer.play();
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

        // Set User Premium Level
        if (mTranscriptView != null) {
            // The premium level is applied to the transcript view once here; each subtitle
            // download reads it again for its loader.
            UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
            mTranscriptView.setUserPremiumLevel(session.getPremiumLevel(getApplicationContext()));
        }
    }

    /**
     * Sets both languages at once. The target comes from the device user's language, and both are
     * passed to the dictionary rule and, when present, to the transcript view.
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
        super.onPostCreate(savedInstanceState);

        // Schedules the first automatic hide of the action bar 3 seconds after the screen is
        // created.
        Message msg = Message.obtain();
        msg.what = HIDE_ACTIONBAR;
        mActionBarHideHandler.sendMessageDelayed(msg, 3000);

        if (mVideo != null) {
            // Maps video fields onto the ecommerce item for the screen view: id as SKU, title as
            // name, channel type as category, channel id as brand and transcript link as link.
            EcommerceItem itemView = new EcommerceItem();
            itemView.setSku(mVideo.getId());
            itemView.setName(mVideo.getTitle());
            itemView.setCategory(String.valueOf(mVideo.getChannelType()));
            itemView.setBrand(String.valueOf(mVideo.getChannelId()));
            itemView.setLink(mVideo.getTranscriptLink());
            getTorvodorTracker().trackScreenView(itemView, "/", SCREEN_NAME);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "*** onPause");

        super.onPause();

        // Forwards pause to the dictionary view, which is assumed to exist after onCreate.
        mDictionarySearchView.onPause();

        if (mActionBarHideHandler != null) {
            // Dropping the pending hide means a paused screen never has its action bar hidden
            // behind it.
            mActionBarHideHandler.removeMessages(HIDE_ACTIONBAR);
        }

        if (mTimer != null) {
            // Stops tick callbacks while the screen is not in front; onPlaying restarts the timer
            // when playback resumes.
            mTimer.stop();
        }

        if (mTranscriptWebView != null) {
            // Pauses the web transcript view along with the activity.
            mTranscriptWebView.onPause();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "*** onStop");

        super.onStop();

        // Same hide cancel and timer stop as onPause, repeated for the stopped state.
        if (mActionBarHideHandler != null) {
            mActionBarHideHandler.removeMessages(HIDE_ACTIONBAR);
        }

        if (mTimer != null) {
            mTimer.stop();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "*** onResume");

        super.onResume();

        // Null checks guard against a resume that arrives before these views are set.
        if (mDictionarySearchView != null) {
            mDictionarySearchView.onResume();
        }

        if (mTranscriptWebView != null) {
            mTranscriptWebView.onResume();
        }

        // Reports the current screen by name to the general tracker on each resume.
        getTracker().setCurrentScreen(this, SCREEN_NAME, null);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "*** onDestroy");

        super.onDestroy();

        if (mActionBarHideHandler != null) {
            // Final cleanup: no queued hide messages, no running timer, and the transcript view's
            // contents are cleared.
            mActionBarHideHandler.removeMessages(HIDE_ACTIONBAR);
        }

        if (mTimer != null) {
            mTimer.stop();
        }

        if (mTranscriptView != null) {
            mTranscriptView.clearAll();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        Log.d(TAG, "*** onInitializationSuccess");

        // Only place mPlayer and mTimer are assigned; the timer reads from this player and reports
        // through onTimeElapsed.
        mPlayer = player;

        mTimer = new YouTubeTimer(mPlayer);
        mTimer.setYouTubeTimerListener(this);

        player.addFullscreenControlFlag(8);
        // Registers fullscreen, state and playback listeners so the timer and toolbar follow the
        // player.
        player.setOnFullscreenListener(this);
        player.setPlayerStateChangeListener(mPlayerStateChangeListener);
        player.setPlaybackEventListener(mPlaybackEventListener);

        // A restored player keeps its own state, so the video is neither cued again nor are
        // subtitles downloaded again.
        if (!wasRestored && mVideo != null) {
            String videoId = VideoDataHelper.getYouTubeVideoId(mVideo);
            // cueVideo prepares the video without starting playback, so nothing plays until the
            // user presses play.
            if (videoId != null) {
                // This is what gets called the first time that video is loaded
                player.cueVideo(videoId);

                // Download the original subtitle when it exists in the source language
                if(VideoDataHelper.hasSubtitle(mVideo, mSourceLanguage, "standard") || VideoDataHelper.hasSubtitle(mVideo, mSourceLanguage, "premium")){
                    // The request always names the standard type, also when only the premium check
                    // above matched.
                    downloadSubtitle(mVideo, mSourceLanguage, "standard");
                }

                // Look for a translated subtitle when the source and target languages differ
                if(!mSourceLanguage.equalsIgnoreCase(mTargetLanguage)){
                    // Try to find the Sync-translated Subtitle
                    if (VideoDataHelper.hasSubtitle(mVideo, mTargetLanguage, "syncTranslated")) {
                        // A sync-translated subtitle takes priority; the standard-type target
                        // subtitle is fetched only when there is no sync one, so at most one
                        // translation is requested.
                        downloadTranslatedSubtitle(mVideo, mTargetLanguage, "syncTranslated");
                    }
                    // Try to find the Async-translated Subtitle
                    else if (VideoDataHelper.hasSubtitle(mVideo, mTargetLanguage, "standard")) {
                        downloadTranslatedSubtitle(mVideo, mTargetLanguage, "standard");
                    }
                }
            }
        }
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.fragmentYouTube);
    }

    /**
     * Reacts only to ACTION_UP. The action bar is re-shown only when it is hidden and the player
     * is absent or not playing, and another hide is queued 3 seconds later.
     */
    private View.OnTouchListener mYouTubePlayerTouchListener =
        new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getActionMasked()) {

                    case MotionEvent.ACTION_UP:
                        Log.d(TAG, "*** YouTubePlayer:onTouch = ACTION_UP");

                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null && !actionBar.isShowing()){
                            if (mPlayer == null || !mPlayer.isPlaying()) {
                                actionBar.show();

                                Message msg = Message.obtain();
                                msg.what = HIDE_ACTIONBAR;
                                mActionBarHideHandler.sendMessageDelayed(msg, 3000);
                            }
                        }
                        break;
                }

                // Do not consume the event so the player still receives it
                return false;
            }
        };

    @Override
    public void onFullscreen(boolean fullScreen) {
        // Stores the fullscreen state the player reports.
        mFullscreen = fullScreen;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Stops the timer when the video ends or fails, so ticks no longer arrive. mTimer already
     * exists whenever these callbacks fire, because the listener is attached after the timer is
     * built.
     */
    private final class MyPlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {

        @Override
        public void onLoading() {
        }

        @Override
        public void onLoaded(String videoId) {
        }

        @Override
        public void onAdStarted() {
            Log.d(TAG, "*** onAdStarted");
        }

        @Override
        public void onVideoStarted() {
        }

        @Override
        public void onVideoEnded() {
            mTimer.stop();
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {
            mTimer.stop();
        }

    }

    /**
     * Keeps the action bar, timer, toolbar and transcript modes in step with playback state
     * changes reported by the player.
     */
    private final class MyPlaybackEventListener implements YouTubePlayer.PlaybackEventListener {

        @Override
        public void onPlaying() {
            Log.d(TAG, "*** onPlaying");

            // Playing hides the action bar right away and cancels any pending hide, so no delayed
            // hide acts after it.
            if (getSupportActionBar() != null && getSupportActionBar().isShowing()){
                getSupportActionBar().hide();
                mActionBarHideHandler.removeMessages(HIDE_ACTIONBAR);
            }

            // Stopping before play restarts the timer cleanly instead of starting a second run on
            // top of one that may still be going.
            mTimer.stop();
            mTimer.play();

            if (mPausedToSearch) {
                // Resuming by any means ends the search pause, so a later panel collapse does not
                // call play again.
                mPausedToSearch = false;
            }

            if (mTranscriptView != null) {
                mTranscriptView.changeTopSubtitleMode();

                // The async translation line is shown only when a standard-type translation
                // download was started.
                if (mHasAsyncTranslatedTranscript) {
                    mTranscriptView.setAsyncTranslationVisible(true);
                }
                else {
                    mTranscriptView.setAsyncTranslationVisible(false);
                }

                // During range play the toolbar stays visible; otherwise playing hides it so the
                // transcript has the room.
                if (!mOnRangePlay) {
                    mTranscriptToolbar.setVisibility(View.GONE);
                }
            }

            if (mTranscriptWebView != null) {
                if (mHasAsyncTranslatedTranscript) {
                    mTranscriptWebView.setAsyncTranslationVisible(true);
                }
                else {
                    mTranscriptWebView.setAsyncTranslationVisible(false);
                }

                if (!mOnRangePlay) {
                    mTranscriptToolbar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onPaused() {
            Log.d(TAG, "*** onPaused");

            // Pausing stops the ticks, so the highlighted line stays where it was.
            if (mTimer != null) {
                mTimer.stop();
            }

            if (mTranscriptView != null) {
                // A pause caused by a word search leaves the toolbar hidden; any other pause shows
                // it again.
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

        @Override
        public void onStopped() {
            Log.d(TAG, "*** onStopped");

            // Stopping shows the action bar without scheduling a hide, so it stays visible until
            // play or a later tap.
            if (getSupportActionBar() != null && !getSupportActionBar().isShowing()){
                getSupportActionBar().show();
            }

            if (mTimer != null) {
                mTimer.stop();
            }

            if (mTranscriptView != null) {
                mTranscriptToolbar.setVisibility(View.VISIBLE);
                // Clears the selected transcript line, since a stopped video has no current line.
                mTranscriptView.clearTranscriptItemSelection();
            }

            if (mTranscriptWebView != null) {
                mTranscriptToolbar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onBuffering(boolean b) {
            // Buffering and seeks are only logged; the next tick after a seek moves the
            // transcript.
            Log.d(TAG, "*** onBuffering: " + b);
        }

        @Override
        public void onSeekTo(int i) {
            Log.d(TAG, "*** onSeekTo: " + i);
        }
    }

    @Override
    public void onTimeElapsed(int elapsedTime) {
        // elapsedTime is in milliseconds and is passed to the views unchanged; the converted
        // seconds value is used only in the log line.
        int seconds = DateUtil.convertMillisToSeconds(elapsedTime);
        Log.d(TAG, "*** onTimeElapsed: millis = " + elapsedTime + ", seconds = " + seconds);

        if (mHasTranscript && mTranscriptView != null) {
            // Highlight the current period whenever the timer increments.
            if(!mOnRangePlay){
                int position = mTranscriptView.scrollToTimedPosition(elapsedTime);
                if (position >= 0) {
                    Log.d(TAG, "*** scrollToTimedPosition: position = " + position);
                }
            } else {
                int position = mTranscriptView.highlightTimedPosition(elapsedTime);
                Log.d(TAG, "*** highlightTimedPosition: position = " + position);
            }
        }

        // The async translation is looked up on every tick whenever its flag is set, during range
        // play too. A null result means no translated line covers this time.
        if (mHasAsyncTranslatedTranscript && mTranscriptView != null) {
            TimedText timedText = mTranscriptView.showAsyncTranslatedSubtitle(elapsedTime);
            if (timedText != null) {
                Log.d(TAG, "*** showAsyncTranslatedTimedText: text = " + timedText.getText());
            }
        }
    }

    @Override
    public void onRangePlayStart(int elapsedTime) {
        // Range timer callbacks switch onTimeElapsed between scrolling and highlighting.
        mOnRangePlay = true;
    }

    @Override
    public void onRangePlayStop(int elapsedTime) {
        mOnRangePlay = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video_player, menu);
        // Inflates the player menu, which holds the add-to-playlist action.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including unknown ones.
        super.onOptionsItemSelected(item);
        Log.d(TAG, "Selected option item = " + item.getTitle());

        UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();

        switch(item.getItemId()) {
            case R.id.action_add_to_my_playlist:

                // A session that exists but is not signed in is sent to AuthActivity instead of
                // adding the video.
                if (session != null && !session.isSignedIn()) {
                    // Open AuthActivity to sign in.
                    Intent signInIntent = new Intent(getApplicationContext(), AuthActivity.class);
                    startActivity(signInIntent);
                    break;
                }

                // Reached when signed in; adds the current video through the video service.
                addVideoToMyPlaylist(mVideo);
                return true;
        }
        return true;
    }

    @Override
    public void onToolbarButtonCheckedChanged(CompoundButton button, boolean isChecked) {
        // Translation toggle shows or hides translation lines in the native transcript only.
        if (button.getId() == R.id.toggleButtonTranslation) {
            if (mTranscriptView != null) {
                mTranscriptView.setTranslationVisible(isChecked);
            }
        }
        else if (button.getId() == R.id.toggleButtonTranscript) {
            // Checking one transcript toggle hides the other view and shows this one. Unchecking
            // only hides this view's transcript content and does not swap views back.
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
        }
        else if (button.getId() == R.id.toggleButtonTranscriptWebView) {
            if (mTranscriptWebView != null) {
                if (isChecked) {
                    if (mTranscriptView != null) {
                        mTranscriptView.setVisibility(View.GONE);
                    }
                    mTranscriptWebView.setVisibility(View.VISIBLE);

                    mTranscriptWebView.setTranscriptVisible(true);

                    // The web transcript page is loaded on first selection only; after that the
                    // flag keeps the already loaded page.
                    if (!mHasTranscriptUrlLoaded) {
                        mTranscriptWebView.loadUrl(mVideo.getTranscriptLink());
                        mHasTranscriptUrlLoaded = true;
                    }
                }
                else {
                    mTranscriptWebView.setTranscriptVisible(false);
                }
            }
        }
    }

    @Override
    public void onWordClick(TimedText timedText, final ClickableTextView.Token token, int position) {
        // Symbol tokens such as punctuation are ignored, and nothing is paused or searched for
        // them.
        String tk = token.getToken();
        if (TextParser.isSymbol(tk)) {
            return;
        }

        // The token's own linguisticContext attribute, when present, is extended with the full
        // sentence of the tapped line and stored as JSON. Later searches and saves reuse it until
        // a new search clears it.
        Map<String, Object> linguisticContext = new HashMap<>();
        if (token.containsAttribute("linguisticContext")) {
            linguisticContext = (Map<String, Object>) token.getAttribute("linguisticContext");
        }
        linguisticContext.put("sentence", timedText.getText());
        mLinguisticContext = new Gson().toJson(linguisticContext);
        Log.d(TAG, "*** linguisticContext: token = " + token.getToken() + " --> " + mLinguisticContext);

        // Option 3 is the in-place search, which never looks up the word entry
        if (mDictionarySearchOption != 3 && token.containsAttribute("TAG_ID")) {
            // A tagged token in modes 1 or 2 is looked up directly by its tag id through the
            // dictionary service. The panel is expanded and playback paused first.
            String tagId = (String) token.getAttribute("TAG_ID");

            expandDictionarySearchView();

            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
                mPausedToSearch = true;
            }

            getDictionaryWordEntry(mSourceLanguage, mTargetLanguage, tagId, tk);
        }
        else {
            // Untagged tokens, or any token in mode 3, go through the search view: mode 2 expands
            // and appends the word to the keyword, and other modes search the word at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDictionarySearchOption == 2) {
                        expandDictionarySearchView();
                        mDictionarySearchView.appendSearchKeyword(token.getToken());
                    } else {
                        mDictionarySearchView.search(token.getToken(), false);
                    }
                }
            });

            // mPausedToSearch must be true when onPaused runs for the toolbar to stay hidden, and
            // onPanelCollapsed needs it to resume playback.
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPausedToSearch = true;
                mPlayer.pause();
            }
        }
    }

    @Override
    public void onTranscriptItemClick(TimedText timedText, int position) {
        Log.d(TAG, "*** onTranscriptItemClick: position = " + position);

        // Tapping a transcript line only pauses the player; it does not seek to the line.
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    public void onTranscriptItemPlayButtonClick(TimedText timedText, int position) {
        Log.d(TAG, "*** onTranscriptItemPlayButtonClick: position = " + position);

        YouTubePlayer youTubePlayer = mPlayer;
        // Start and end times of the line are converted to milliseconds, and the range timer plays
        // just that span of the video.
        int startMillis = (int) DateUtil.convertSRTPeriodFormatToMillis(timedText.getStartTime());
        int endMillis = (int) DateUtil.convertSRTPeriodFormatToMillis(timedText.getEndTime());
        // A new range timer is built for each tap and not stored. Its start and stop callbacks set
        // and clear mOnRangePlay.
        final YouTubeRangePlayTimer timer = new YouTubeRangePlayTimer(youTubePlayer, startMillis, endMillis);

        timer.setRangePlayTimerListener(this);
        timer.play();
    }

    @Override
    public void onBuyButtonClick() {
        // The buy button simply opens StoreActivity.
        Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
        startActivity(intent);
    }

    @Override
    public void onWebViewSelectionClick(final String text, String linguisticContext) {
        // The web view supplies the linguistic context as a ready string, which replaces any
        // context from an earlier token tap.
        mLinguisticContext = linguisticContext;
        Log.d(TAG, "*** linguisticContext: text = " + text + " --> " + mLinguisticContext);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Mode 2 appends the selection to the keyword. Modes 3 and 1 both run an immediate
                // search.
                if (mDictionarySearchOption == 2) {
                    expandDictionarySearchView();
                    mDictionarySearchView.appendSearchKeyword(text);
                }
                else if (mDictionarySearchOption == 3) {
                    mDictionarySearchView.search(text, false);
                }
                else {
                    mDictionarySearchView.search(text, false);
                }
            }
        });

        // As in onWordClick, the flag is set when playback is paused for this search so the
        // toolbar and resume logic treat the pause as search-driven.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPausedToSearch = true;
            mPlayer.pause();
        }
    }

    @Override
    public void onAudioRecordButtonClick(String audioUrl) {
    }

    @Override
    public void onDictionarySearchOptionChanged(int dicSearchOption, DictionarySite dictionarySite) {
        // The new mode is mirrored into the web view, so its text selection works in the same way
        // as token taps.
        mDictionarySearchOption = dicSearchOption;
        if (mTranscriptWebView != null) {
            mTranscriptWebView.setSelectionMode(dicSearchOption);
        }
    }

    @Override
    public void onDictionarySearched(int searchOption, DictionarySite dictionarySite, String dictionarySearchUrl, String originalWord, String word, boolean isNewSearch) {
        // Every search opens the panel, if it is collapsed, and clears the definition field before
        // the new page fills it.
        expandDictionarySearchView();

        if (isNewSearch) {
            // A new search drops the context from the last tap, so the event then carries only the
            // query fields below.
            mLinguisticContext = null;
        }
        mDictionarySearchView.setDefinitionEditText("");

        Map<String, Object> map = new HashMap<>();
        Gson gson = new Gson();
        // Mode 3 never includes linguistic context. Otherwise the stored JSON is parsed back into
        // a map, and the query, languages, dictionary id, channel and video id are added to it.
        if (mLinguisticContext != null && searchOption != 3) {
            Type listStringType = new TypeToken<Map<String, Object>>(){}.getType();
            map = gson.fromJson(mLinguisticContext, listStringType);
        }
        map.put("query", originalWord);
        map.put("sl", dictionarySite.getSourceLanguage());
        map.put("tl", dictionarySite.getTargetLanguage());
        map.put("dic", dictionarySite.getId());
        map.put("chnl", mVideo.getChannelId());
        map.put("src", mVideo.getId());
        String linguisticContext = gson.toJson(map);

        // The event action includes the mode, for example dictionarySearch_2 for mode 2.
        getTorvodorTracker().trackEvent(SCREEN_NAME, "dictionarySearch_" + searchOption, linguisticContext);
    }

    @Override
    public void onDictionaryPageLoaded(int searchOption, DictionarySite dictionarySite, String url, String originalWord, String word, String docType, String html, Vocabulary vocabulary) {
        // Only a non-empty definition is copied into the definition field, and this is done on the
        // UI thread.
        if (vocabulary != null && vocabulary.getDefinition() != null && !vocabulary.getDefinition().equals("")) {
            final String definitionNew = vocabulary.getDefinition();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDictionarySearchView.setDefinitionEditText(definitionNew);
                }
            });
        }
        // Records the searched word, as the search field shows it, that saveVocabulary compares
        // against; this runs even when no definition was found, so a later save still matches.
        mSearchedWord = word;
    }

    @Override
    public boolean onDictionarySaved(int dictionarySearchOption, DictionarySite dictionarySite, String url, String originalWord, String word, Vocabulary vocabulary) {
        // Mode 3 never saves, and a missing vocabulary is also rejected; false reports that
        // nothing was stored.
        if (dictionarySearchOption == 3) {
            // do nothing
            return false;
        }
        if (vocabulary == null) {
            return false;
        }

        // Fills the vocabulary with the original word, the current linguistic context and the
        // dictionary source, and marks the video as its source content.
        vocabulary.setWord(originalWord);
        vocabulary.setLinguisticContext(mLinguisticContext);
        vocabulary.setDictionarySearchSite(dictionarySite.getId());
        vocabulary.setDictionarySearchUrl(url);
        vocabulary.setSourceChannelType(2);
        if (mVideo != null) {
            vocabulary.setSourceChannelId(mVideo.getChannelId());
            vocabulary.setSourceContentType("video");
            vocabulary.setSourceContentId(mVideo.getId());
        }

        if (mVideo != null) {
            // The same source facts are also kept as attributes; the channel id only when a video
            // is present.
            vocabulary.setAttribute("sourceChannelId", mVideo.getChannelId());
        }
        vocabulary.setAttribute("sourceChannelType", 2);
        vocabulary.setAttribute("sourceContentType", "video");
        // When definitions were attached, they are stored as JSON text of the form {"definitions":
        // ...}.
        if (vocabulary.containsAttributeKey("definitions")) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("definitions", vocabulary.getAttribute("definitions"));
            vocabulary.setJsonText(new Gson().toJson(attributes));
        }

        // Created, updated and uploaded times all get the same current UTC millisecond value.
        long now = DateUtil.getUTCDateTime().getMillis();
        vocabulary.setCreatedAt(now);
        vocabulary.setUpdatedAt(now);
        vocabulary.setUploadedAt(now);

        // The result depends on saveVocabulary, which also checks the searched word and the size
        // limit.
        return saveVocabulary(vocabulary);
    }

    private void expandDictionarySearchView() {
        // SlideState State at 0.0 (completely collapsed), 1.0 (completely expanded), or -1 if the panel is hidden.
        if (mLayoutSlidingUpPanel.getSlideOffset() == 0.f){
            // Opens the panel to a 0.3 offset only from fully collapsed; a panel that is already
            // open keeps its position.
            mLayoutSlidingUpPanel.smoothSlideTo(0.3f, 0);
        }
    }

    private void collapseDictionarySearchView() {
        // SlideState State at 0.0 (completely collapsed), 1.0 (completely expanded), or -1 if the panel is hidden.
        mLayoutSlidingUpPanel.smoothSlideTo(0.f, 0);
    }

    protected boolean saveVocabulary(Vocabulary vocab) {
        // Saves only a word exactly equal to mSearchedWord, so for example "Run" is rejected after
        // a search recorded as "run".
        if (vocab.getWord() == null || !vocab.getWord().equals(mSearchedWord)) {
            return false;
        }
        try {
            // The limit comes from the "conf" preferences with 0 as the fallback. A stored count
            // at or above it shows the warning dialog and saves nothing.
            int vsize = mVocabularyManager.getVocabularySize();
            int maxVocabularySize = AndroidUtil.getSharedPreferenceInt(getApplication(), "conf", "maxVocabularySize", 0);
            if (vsize >= maxVocabularySize) {
                showVocabularySizeExceedWarnDialog(maxVocabularySize);
                return false;
            }

            // An existing entry with the same languages, word and source content URL is updated in
            // place with its id kept; otherwise a new entry is inserted. Both paths show the same
            // saved toast.
            Vocabulary vocab2 = mVocabularyManager.findByWordAndSourceContentUrl(vocab.getSourceLanguage(), vocab.getTargetLanguage(), vocab.getWord(), vocab.getSourceContentUrl());
            if (vocab2 == null) {
                mVocabularyManager.addVocabularyEntry(vocab);
                mPrevSavedWord = vocab.getWord();
                Toast.makeText(this, getResources().getString(R.string.msg_saved_word, vocab.getWord()), Toast.LENGTH_SHORT).show();
            } else {
                vocab.setId(vocab2.getId());
                mVocabularyManager.updateVocabularyEntry(vocab);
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
     * Shows the limit in the message; OK only cancels the dialog and takes no further action.
     */
    protected void showVocabularySizeExceedWarnDialog(int vocabularySizeLimit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set up the dialog box
        builder.setTitle(R.string.dialog_title_vocab_size_exceed)
                .setMessage(getString(R.string.dialog_message_vocab_size_exceed, vocabularySizeLimit));
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        // Create and show the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns null for a session that is not signed in, so both subtitle downloads skip quietly
     * for such a session.
     */
    private static FileSvcApi getFileServiceEndpoint(Context context) {
        FileSvcApi svc = null;
        String fileServiceSecuredUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        if (session.isSignedIn()) {
            svc = FileSvc.init(context, fileServiceSecuredUrl);
        }
        return svc;
    }

    /**
     * Fetches the source-language subtitle and streams it into mTranscriptView as type 1. A
     * language other than mSourceLanguage, a null filename or a missing endpoint ends the call
     * with no request made.
     */
    private void downloadSubtitle(final Video video, String language, final String subtitleType) {
        FileSvcApi svc = getFileServiceEndpoint(getApplicationContext());
        if (svc == null) {
            return;
        }

        if (!language.equalsIgnoreCase(mSourceLanguage)) {
            return;
        }

        Long userId = null;
        String deviceId = null;
        UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
        if (session.isSignedIn()) {
            User user = session.getUser(getApplicationContext());
            userId = user.getId();
            deviceId = user.getUserDevice().getDeviceId();
        }
        final int premiumLevel = session.getPremiumLevel(getApplicationContext());
        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));

        final String filename = VideoDataHelper.getSubtitleFilename(video, language, subtitleType);
        if (filename == null) {
            return;
        }

        // The loaded flag and the checked toolbar button are set before the request, so they stay
        // set even when the download fails.
        mHasTranscriptLoaded = true;
        mTranscriptToolbar.setTranscriptButtonChecked(true);
        // Retrofit delivers these callbacks on the main thread on Android, so the transcript view
        // and toasts are used directly here.
        svc.download(userId, deviceId, filename).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> response) {
                if (response.isSuccess()) {
                    // load subtitles to transcript view
                    ResponseBody body = response.body();
                    // The response stream is parsed straight into the transcript view. A read
                    // error is only logged and leaves the transcript with whatever lines were
                    // loaded.
                    InputStream stream = body.byteStream();
                    try {
                        VideoDataHelper.loadSubtitleStreamToTranscriptView(premiumLevel, stream, mTranscriptView, 1);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } else {
                    // Error text combines status code and message, for example "404 - Not Found".
                    // A failure to read the error body is ignored, and the toast is still shown.
                    String errMsg = response.code() + " - " + response.message();
                    ResponseBody body = null;
                    try {
                        body = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errMsg + ": " + body.string());
                    } catch (IOException e) {
                    }
                    Toast.makeText(YouTubePlayerActivity.this, "Unable to fetch the subtitle: " + errMsg, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                // Network failures show a generic toast and change no transcript state.
                Toast.makeText(YouTubePlayerActivity.this, "Unable to fetch the subtitle.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches a target-language subtitle as the translation layer of mTranscriptView. It does
     * nothing when source and target match, when the language is not the target, when no filename
     * exists or when there is no transcript view.
     */
    private void downloadTranslatedSubtitle(final Video video, String language, final String subtitleType) {
        FileSvcApi svc = getFileServiceEndpoint(getApplicationContext());
        if (svc == null) {
            return;
        }

        if (mSourceLanguage.equalsIgnoreCase(mTargetLanguage) || !language.equalsIgnoreCase(mTargetLanguage)) {
            return;
        }

        Long userId = null;
        String deviceId = null;
        UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
        if (session.isSignedIn()) {
            User user = session.getUser(getApplicationContext());
            userId = user.getId();
            deviceId = user.getUserDevice().getDeviceId();
        }
        final int premiumLevel = session.getPremiumLevel(getApplicationContext());
        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));

        final String filename = VideoDataHelper.getSubtitleFilename(video, language, subtitleType);
        if (filename == null || mTranscriptView == null) {
            return;
        }

        // Type 2 and the async flag are used for standard translations, type 3 and the sync flag
        // for syncTranslated. Any other subtitle type keeps type 0 and sets no flag.
        int transcriptType = 0;
        if (subtitleType.equalsIgnoreCase("standard")) {
            transcriptType = 2;
            // Flags and the toolbar state are set before the response arrives, so onPlaying shows
            // the translation state even if the download then fails.
            mHasAsyncTranslatedTranscript = true;
            mTranscriptView.setTranslationDataType(TranscriptAdapter.TRANSLATION_ASYNC_DATA);
            mTranscriptToolbar.setTranslationButtonChecked(true);
        } else if (subtitleType.equalsIgnoreCase("syncTranslated")) {
            transcriptType = 3;
            mHasSyncTranslatedTranscript = true;
            mTranscriptView.setTranslationDataType(TranscriptAdapter.TRANSLATION_SYNC_DATA);
            mTranscriptToolbar.setTranslationButtonChecked(true);
        }

        final int finalTranscriptType = transcriptType;  // required since it will be used inside an anonymous inner class
        svc.download(userId, deviceId, filename).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> response) {
                if (response.isSuccess()) {
                    // load subtitles to transcript view
                    ResponseBody body = response.body();
                    InputStream stream = body.byteStream();
                    try {
                        // The same loader as the original subtitle, with the translation type
                        // telling it which layer to fill.
                        VideoDataHelper.loadSubtitleStreamToTranscriptView(premiumLevel, stream, mTranscriptView, finalTranscriptType);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } else {
                    String errMsg = response.code() + " - " + response.message();
                    ResponseBody body = null;
                    try {
                        body = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errMsg + ": " + body.string());
                    } catch (IOException e) {
                    }
                    // Status code failures report the code and message; the translation flags stay
                    // set.
                    Toast.makeText(YouTubePlayerActivity.this, "Unable to fetch the subtitle: " + errMsg, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                Toast.makeText(YouTubePlayerActivity.this, "Unable to fetch the subtitle.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Like the file endpoint, this returns null unless signed in, so tag-id lookups are skipped
     * entirely for signed-out sessions.
     */
    private static DictionarySvcApi getDictionaryServiceEndpoint(Context context) {
        DictionarySvcApi svc = null;
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        if (session.isSignedIn()) {
            svc = DictionarySvc.init(context, serviceUrl);
        }
        return svc;
    }

    /**
     * Looks up a dictionary word entry by tag id. On success it shows the entry and logs an
     * analytics event that merges the stored linguistic context with the query and entry fields.
     */
    private void getDictionaryWordEntry(final String sourceLanguage, final String targetLanguage, String tagId, final String query) {
        DictionarySvcApi svc = getDictionaryServiceEndpoint(getApplicationContext());
        if (svc == null) {
            return;
        }

        Long userId = null;
        String deviceId = null;
        UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
        if (session.isSignedIn()) {
            User user = session.getUser(getApplicationContext());
            userId = user.getId();
            deviceId = user.getUserDevice().getDeviceId();
        }
        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));

        svc.getWordEntry(tagId, userId, deviceId, sourceLanguage, targetLanguage).enqueue(new retrofit2.Callback<WordEntry>() {
            @Override
            public void onResponse(Response<WordEntry> response) {
                if (response.isSuccess()) {
                    WordEntry entry = response.body();
                    // The panel shows the returned entry in place of a web dictionary page.
                    mDictionarySearchView.showDictionary(entry);

                    Map<String, Object> map = new HashMap<>();
                    Gson gson = new Gson();
                    if (mLinguisticContext != null) {
                        // The stored context JSON is parsed back into a map and then extended, so
                        // the event carries both the sentence and the lookup details.
                        Type listStringType = new TypeToken<Map<String, Object>>(){}.getType();
                        map = gson.fromJson(mLinguisticContext, listStringType);
                    }
                    map.put("query", query);
                    map.put("entryId", entry.getId());
                    map.put("word", entry.getWord());
                    map.put("sl", sourceLanguage);
                    map.put("tl", targetLanguage);
                    map.put("dic", "torvodor");
                    map.put("chnl", mVideo.getChannelId());
                    map.put("src", mVideo.getId());
                    String linguisticContext = gson.toJson(map);

                    // Logged with action dictionarySearch_0, which keeps tag-id lookups apart from
                    // the mode-numbered searches in onDictionarySearched.
                    getTorvodorTracker().trackEvent(SCREEN_NAME, "dictionarySearch_0", linguisticContext);
                } else {
                    String errMsg = response.code() + " - " + response.message();
                    ResponseBody body = null;
                    try {
                        body = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errMsg + ": " + body.string());
                    } catch (IOException e) {
                    }
                    // Failures only toast and log; the panel stays expanded and playback stays
                    // paused.
                    Toast.makeText(YouTubePlayerActivity.this, "Unable to fetch the dictionary word entry: " + errMsg, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                Toast.makeText(YouTubePlayerActivity.this, "Unable to fetch the dictionary word entry.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Unlike the other endpoints, this always returns a service: signed-in sessions get the
     * variant built with the extra true flag.
     */
    private static VideoSvcApi getVideoServiceEndpoint(Context context) {
        String videoServiceUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        if (session.isSignedIn()) {
            return VideoSvc.init(context, videoServiceUrl, true);
        } else {
            return VideoSvc.init(context, videoServiceUrl);
        }
    }

    /**
     * Builds a UserVideo from the session user and the video, then inserts it. On success an
     * ACTION_ADD_TO_MY_VIDEO broadcast is sent to any registered receiver and a success toast is
     * shown.
     */
    private void addVideoToMyPlaylist(Video video) {
        VideoSvcApi svc = getVideoServiceEndpoint(getApplicationContext());
        User user = UserSessionManager.getInstance(getApplicationContext()).getSession().getUser(getApplicationContext());
        // The user id and device id are read from the session user before the null check on the
        // endpoint.
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        UserVideo userVideo = new UserVideo();
        userVideo.setUserId(userId);
        userVideo.setUsername(user.getUsername());
        userVideo.setVideoId(video.getId());
        userVideo.setChannelId(video.getChannelId());
        userVideo.setChannelType(video.getChannelType());

        if (svc == null) {
            return;
        }
        svc.insertUserVideo(userId, deviceId, userVideo).enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String result = response.body();
                    Intent intent = new Intent("com.torvodor.reader.ACTION_ADD_TO_MY_VIDEO");
                    // The broadcast carries no extras, only the action string.
                    sendBroadcast(intent);
                    Toast.makeText(YouTubePlayerActivity.this, R.string.msg_success_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                } else {
                    String errMsg = response.code() + " - " + response.message();
                    ResponseBody body = null;
                    try {
                        body = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errMsg + ": " + body.string());
                    } catch (IOException e) {
                    }
                    // Status and network failures both show the same failure toast.
                    Toast.makeText(YouTubePlayerActivity.this, R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                Toast.makeText(YouTubePlayerActivity.this, R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Static handler that hides the action bar when a HIDE_ACTIONBAR message comes due. Being
     * static and holding only a weak reference, it never keeps the activity alive through a
     * delayed message.
     */
    private static class ActionBarHideHandler extends Handler {
        private final WeakReference<YouTubePlayerActivity> mActivityRef;

        public ActionBarHideHandler(YouTubePlayerActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HIDE_ACTIONBAR) {
                // Removes any other queued hide messages first, so several scheduled hides
                // collapse into this one.
                removeMessages(HIDE_ACTIONBAR);

                YouTubePlayerActivity activity = mActivityRef.get();
                ActionBar actionBar = activity.getSupportActionBar();
                // Hides only a bar that is currently showing; an already hidden bar is left as is.
                if (actionBar != null && actionBar.isShowing()) {
                    actionBar.hide();
                }
            }
        }
    }
}
