/*
 * Plays a video passed in the launching intent, alongside a transcript area and a sliding-up
 * dictionary panel. onCreate builds the views and decides which transcript views exist.
 * onPostCreate sets the player source, requests the subtitle and translated-subtitle files from
 * the file service, and records a screen view. While the video plays, a PlayerTimer drives
 * onTimeElapsed, which scrolls or highlights the transcript; the playback callbacks show and hide
 * the action bar and the transcript toolbar. A tapped word or a web-text selection pauses playback
 * and starts a dictionary search, collapsing the panel resumes playback, and saved dictionary
 * results are written as Vocabulary rows through the VocabularyManager opened in onCreate and
 * closed in onDestroy.
 */
package com.torvodor.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.torvodor.reader.lib.media.PlaybackEventListener;
import com.torvodor.reader.lib.media.PlayerTimer;
import com.torvodor.reader.lib.media.RangePlayTimer;
import com.torvodor.reader.lib.media.VideoPlayerController;
import com.torvodor.reader.lib.media.VideoTextureView;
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
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is the listener for every interface it implements: onCreate passes this to the
 * player controller, PlayerTimer, transcript toolbar, transcript view, web view and dictionary
 * view. Each RangePlayTimer created in onTranscriptItemPlayButtonClick also gets this as its
 * listener.
 */
public class VideoPlayerActivity extends BaseActivity implements
        DictionarySearchView.DictionarySearchCallbacks,
        TranscriptToolbar.TranscriptToolbarCallbacks,
        TranscriptView.TranscriptCallbacks,
        TranscriptWebView.TranscriptWebViewCallbacks,
        PlaybackEventListener,
        PlayerTimer.PlayerTimerListener,
        RangePlayTimer.RangePlayTimerListener {

    /**
     * Used as the screen name for trackScreenView and setCurrentScreen, and as the event category
     * for every trackEvent call in this class.
     */
    private static final String SCREEN_NAME = "VideoPlayer";

    /**
     * Intent extra key; its value must be a Serializable Video. When it is missing, onCreate calls
     * complain and carries on with the language "en" and mVideo null.
     */
    public static final String PARAM_NAME_DATA = "data";

    private static final String TAG = VideoPlayerActivity.class.getSimpleName();

    // Handler message code
    private static final int HIDE_ACTIONBAR = 1;

    // View Components

    private VideoTextureView mPlayerView;
    /**
     * On-screen playback controls. The player view also uses it as its media-player state
     * listener, and it forwards play, pause and stop to this activity through
     * PlaybackEventListener.
     */
    private VideoPlayerController mVideoPlayerController;

    private TranscriptToolbar mTranscriptToolbar;

    private FrameLayout mLayoutPlayer;
    /**
     * Host for the TranscriptView and/or TranscriptWebView, which are created in code and stacked
     * here; their visibility decides which one the user sees.
     */
    private FrameLayout mLayoutTranscript;
    /**
     * Null exactly when the video has a transcript link but no standard or premium subtitle in its
     * language, because only that case skips both creation branches in onCreate. Many methods
     * guard on this.
     */
    private TranscriptView mTranscriptView;
    /**
     * Non-null only when the video has a non-blank transcript link.
     */
    private TranscriptWebView mTranscriptWebView;
    private DictionarySearchView mDictionarySearchView;
    private SlidingUpPanelLayout mLayoutSlidingUpPanel;
    private ImageView mImageViewPreview;

    private Video mVideo;

    /**
     * Language of the video. It selects which subtitle files are fetched and is the source side of
     * the dictionary rule.
     */
    private String mSourceLanguage;
    /**
     * The user's language from AndroidUtil. When it equals mSourceLanguage, ignoring case, no
     * translated subtitle is requested.
     */
    private String mTargetLanguage;

    /**
     * True when a standard or premium subtitle exists in the video language; it decides whether
     * the web view starts hidden.
     */
    private boolean mHasTranscript;
    /**
     * Set in downloadSubtitle before the request is sent, so onTimeElapsed starts syncing the
     * transcript view as soon as a download is under way.
     */
    private boolean mHasTranscriptLoaded;
    /**
     * Set when a translated subtitle of type "standard" is requested; onPlaying and onTimeElapsed
     * use it to show the async translation.
     */
    private boolean mHasAsyncTranslatedTranscript;
    private boolean mHasSyncTranslatedTranscript;
    /**
     * True when the video has a non-blank transcript link.
     */
    private boolean mHasTranscriptUrl;
    /**
     * Makes the transcript page load at most once: either in onCreate when the web view is the
     * only transcript, or on the first check of the web-view toggle.
     */
    private boolean mHasTranscriptUrlLoaded;
    
    /**
     * Starts at 1 and is replaced by onDictionarySearchOptionChanged. In onWordClick, 2 appends
     * the token to the search box, 3 searches the whole sentence and skips the service lookup, and
     * any other value searches the token; option 3 is also never saved.
     */
    private int mDictionarySearchOption = 1;

    /**
     * Created in onCreate and bound to mPlayerView. It is restarted on every onPlaying, stopped on
     * pause, stop and lifecycle exits, and set to null in onDestroy.
     */
    private PlayerTimer mTimer;

    /**
     * True between a RangePlayTimer's start and stop callbacks. While it is set, ticks highlight
     * instead of scroll, and the transcript toolbar stays visible during playback.
     */
    private boolean mOnRangePlay;

    /**
     * Set only when a dictionary lookup paused a video that was playing. Collapsing the panel
     * resumes playback only if it is set, onPlaying clears it, and onPaused keeps the toolbar
     * hidden while it is set.
     */
    private boolean mPausedToSearch;

    /**
     * The last word that saveVocabulary added or updated.
     */
    protected String mPrevSavedWord = null;
    /**
     * The word from the most recent onDictionaryPageLoaded; saveVocabulary writes only a
     * vocabulary whose word equals it.
     */
    protected String mSearchedWord = null;
    /**
     * JSON text of a map built from the last tapped word or web selection. It is cleared when the
     * user searches by hand, parsed again for tracking events, and stored on saved vocabulary.
     */
    protected String mLinguisticContext;

    // Vocabulary Database
    protected VocabularyDBHelper mVocabularyDatabaseHelper;
    /**
     * Set up in onCreate with mVocabularyDatabaseHelper through initializeInstance, which must
     * come before getInstance. Its database is opened there and closed in onDestroy.
     */
    protected VocabularyManager mVocabularyManager; // Singleton




    // In-line static handler class to prevent memory leaks
    private static class ActionBarHideHandler extends Handler {
        /**
         * A weak reference, so a delayed hide message that is still queued does not keep a
         * finished activity reachable.
         */
        private final WeakReference<VideoPlayerActivity> mActivityRef;

        public ActionBarHideHandler(VideoPlayerActivity activity) {
            mActivityRef = new WeakReference<VideoPlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "*** handleMessage: msg = " + msg.what);
            switch(msg.what) {
                case HIDE_ACTIONBAR:
                    // Drops any other queued hide messages, so several timers started close
                    // together lead to a single hide.
                    removeMessages(HIDE_ACTIONBAR);
                    // Reads the action bar of the activity held by the weak reference.
                    ActionBar toolbar = mActivityRef.get().getSupportActionBar();
                    if (toolbar != null && toolbar.isShowing()) {
                        toolbar.hide();
                    }
                    break;
            }
        }
    };

    /**
     * Field initializer, so the handler exists before onCreate runs. The touch listener,
     * onPostCreate and onPlaying all post or cancel HIDE_ACTIONBAR through this one instance;
     * pause, stop and destroy remove pending messages, and onDestroy sets the field to null.
     */
    private ActionBarHideHandler mActionBarHideHandler = new ActionBarHideHandler(this);

    /**
     * Each tap toggles the playback controls. The action bar appears along with the controls only
     * while the video is not playing, and it hides itself again after a delay.
     */
    private VideoTextureView.OnTouchListener mVideoPlayerTouchListener = new VideoTextureView.OnTouchListener() {
        @Override
        public void onVideoPlayerViewTouched(MotionEvent event) {
            Log.d(TAG, "*** VideoPlayer:onTouch = ACTION_UP");

            ActionBar toolbar = getSupportActionBar();

            // Controls hidden: show them, and also show the action bar if it is hidden and
            // playback is paused.
            if (mVideoPlayerController.isShowing() == false) {
                mVideoPlayerController.show();

                if (toolbar != null && toolbar.isShowing() == false

                        && mPlayerView.isPlaying() == false) {
                    toolbar.show();

                    // Set a timer
                    Message hideMessage = Message.obtain();
                    hideMessage.what = HIDE_ACTIONBAR;

                    // 3 * 1000 = 3000 ms, after which handleMessage hides the action bar unless a
                    // later event has already hidden it.
                    mActionBarHideHandler.sendMessageDelayed(hideMessage, 3 * 1000);
                }


            } else {
                // Controls showing: this tap hides the controls and the action bar together.
                mVideoPlayerController.hide();

                if (toolbar != null && toolbar.isShowing()) {
                    toolbar.hide();
                }
            }
        }
    };


    /**
     * Activity Lifecycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the status bar colour from the app's black colour resource through the BaseActivity
        // helper.
        setStatusBarColor(ContextCompat.getColor(this, R.color.yg__black));

        setContentView(R.layout.activity_video_player);

        // Open database connection
        mVocabularyDatabaseHelper = new VocabularyDBHelper(getApplicationContext());
        // The singleton must be initialized with the helper before getInstance. A failure to open
        // the database is only logged, and the activity continues.
        VocabularyManager.initializeInstance(mVocabularyDatabaseHelper);
        mVocabularyManager = VocabularyManager.getInstance();
        try {
            mVocabularyManager.openDatabase();
        } catch (Exception e) {
            Log.e(TAG, "VocabularyManager failed to open!", e);
        }


        Intent intent = getIntent();


        // Reads the Video extra; it is null when the extra is absent.
        mVideo = (Video) intent.getSerializableExtra(PARAM_NAME_DATA);

        // Fallback language for a missing video, so setSourceLanguage still gets a value.
        String videoLang = "en";
        if (mVideo == null) {
            // Reports the missing data through the BaseActivity helper and does not stop the setup
            // that follows.
            complain(TAG, "Oops! No data to play.");
        } else {
            videoLang = mVideo.getLanguage();
        }

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setBackgroundDrawable(new ColorDrawable(0xAA000000));
            // Hides home, up and title so the translucent action bar shows only the menu actions.
            toolbar.setDisplayShowHomeEnabled(false);
            toolbar.setDisplayHomeAsUpEnabled(false);
            toolbar.setDisplayShowTitleEnabled(false);
        }


        mLayoutPlayer = (FrameLayout) findViewById(R.id.layoutPlayer);
        mLayoutTranscript = (FrameLayout) findViewById(R.id.layoutTranscript);

        // Initialize Video Player View
        mPlayerView = (VideoTextureView) findViewById(R.id.textureView);
        // Taps on the video go to mVideoPlayerTouchListener, which toggles the controls and the
        // action bar.
        mPlayerView.setOnTouchListener(mVideoPlayerTouchListener);


        mVideoPlayerController = (VideoPlayerController) findViewById(R.id.playerController);
        // The controller reports play, pause and stop back to this activity's
        // PlaybackEventListener methods.
        mVideoPlayerController.setPlaybackEventListener(this);

        // The same controller serves as the visible media controller and as the receiver of
        // media-player state changes.
        mPlayerView.setMediaController(mVideoPlayerController);
        mPlayerView.setMediaPlayerStateListener(mVideoPlayerController);

        // The timer reads the player view and reports elapsed time through onTimeElapsed.
        mTimer = new PlayerTimer(mPlayerView);
        mTimer.setPlayerTimerListener(this);

        mImageViewPreview = (ImageView) findViewById(R.id.imageViewPreview);

        mTranscriptToolbar = (TranscriptToolbar) findViewById(R.id.transcriptToolbar);
        // The toolbar reports toggle changes to onToolbarButtonCheckedChanged.
        mTranscriptToolbar.setCallbackContainer(this);


        // The transcript view is created when the video has a standard or a premium subtitle in
        // its own language. For example, a video in "en" with only a premium "en" subtitle still
        // sets mHasTranscript.
        if (mVideo != null && (VideoDataHelper.hasSubtitle(mVideo, videoLang,
                "standard") ||
                VideoDataHelper.hasSubtitle(mVideo, videoLang,
                        "premium"))) {

            mHasTranscript = true;

            mTranscriptView = new TranscriptView(getApplicationContext());
            mLayoutTranscript.addView(mTranscriptView);
            mTranscriptView.setCallbackContainer(this);

            // Video information HTML is shown as the transcript view's help message.
            String html = VideoDataHelper.getVideoInformationHtml(getApplicationContext(), mVideo);
            mTranscriptView.showHelpMessage(html);
        }

        // Only a non-blank link counts; a link that is only spaces is treated like no link.
        if (mVideo != null && mVideo.getTranscriptLink() != null &&
                !mVideo.getTranscriptLink().trim().equals("")) {
            mHasTranscriptUrl = true;

            mTranscriptWebView = new TranscriptWebView(getApplicationContext());
            mLayoutTranscript.addView(mTranscriptWebView);
            mTranscriptWebView.setPageLanguage(videoLang);

            String html = VideoDataHelper.getVideoInformationHtml(getApplicationContext(), mVideo);
            mTranscriptWebView.showHelpMessage(html);

            // Both transcript kinds exist: the toolbar offers a web-view toggle, and the web view
            // stays hidden with its page unloaded until that toggle is checked.
            if (mHasTranscript) {
                mTranscriptToolbar.setTranscriptWebViewButtonVisible(true);
                mTranscriptWebView.setVisibility(View.GONE);
            } else {
                if (mTranscriptView != null) {
                    mTranscriptView.setVisibility(View.GONE);
                }
                // Web view only: show it and load the page now, mark its toggle checked, hide the
                // subtitle transcript button, and record the load so the toggle does not load the
                // page again.
                mTranscriptWebView.setVisibility(View.VISIBLE);
                mTranscriptWebView.loadUrl(mVideo.getTranscriptLink());
                mTranscriptToolbar.setTranscriptWebViewButtonChecked(true);
                mTranscriptToolbar.setTranscriptButtonVisible(false);
                mHasTranscriptUrlLoaded = true;
            }

            // Selections in the web view are reported to onWebViewSelectionClick.
            mTranscriptWebView.setCallbackContainer(this);
        } else {
            // No transcript link, so there is nothing for the web-view toggle to show.
            mTranscriptToolbar.setTranscriptWebViewButtonVisible(false);
        }


        // When there is neither a subtitle nor a link, including when mVideo is null, a transcript
        // view is still created so the area shows the video information.
        if (!mHasTranscript && !mHasTranscriptUrl) {
            mTranscriptView = new TranscriptView(getApplicationContext());
            mLayoutTranscript.addView(mTranscriptView);
            mTranscriptView.setCallbackContainer(this);

            String html = VideoDataHelper.getVideoInformationHtml(getApplicationContext(), mVideo);
            mTranscriptView.showHelpMessage(html);
        }

        // The dictionary panel reports searches, page loads, saves and option changes back to this
        // activity.
        mDictionarySearchView = (DictionarySearchView) findViewById(R.id.viewDicSearch);
        mDictionarySearchView.setCallbackContainer(this);
        mDictionarySearchView.setParsable(true);

		/*
         * Reading 하는 콘텐츠의 언어에 따라 기본 사전 룰을 설정한다.
		 *
		 */
        setSourceLanguage(videoLang);

        // Only the collapse event acts; it resumes a video that a dictionary lookup paused.
        mLayoutSlidingUpPanel = (SlidingUpPanelLayout)findViewById(R.id.slidingLayout);
        mLayoutSlidingUpPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelCollapsed(View panel) {
                if (mPlayerView != null) {
                    // Resumes only if the player is paused and the pause came from a lookup. A
                    // pause made by the user, or by a transcript item click, leaves
                    // mPausedToSearch false, so collapsing the panel does not restart playback.
                    if (mPlayerView.isPlaying() == false && mPausedToSearch == true) {
                        if (mVideoPlayerController.isShowing()) {
                            mVideoPlayerController.show();
                        }

                        // Restarts playback and clears the flag so a later collapse does nothing.
                        mPlayerView.start();

                        mPausedToSearch = false;
                    }
                }
            }

            @Override
            public void onPanelExpanded(View panel) {
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelHidden(View panel) {
            }

        });

        // Player height is window width * 0.559375, truncated to int. For example, a width of 1080
        // px gives 604.125, so the height is 604 px.
        ViewGroup.LayoutParams lp = mLayoutPlayer.getLayoutParams();
        int windowWidth = AndroidUtil.getWindowSize(this).widthPixels;
        double playerHeight = windowWidth * 0.559375;
        Log.d(TAG, String.format("*** player layout size: %s x %s", windowWidth, playerHeight));
        lp.height = (int) playerHeight;

        // Passes the session's premium level to the transcript view; this runs only when a
        // transcript view exists.
        if (mTranscriptView != null) {
            UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
            mTranscriptView.setUserPremiumLevel(session.getPremiumLevel(getApplicationContext()));
        }
    }

    /**
     * Must run after mDictionarySearchView is assigned and after the transcript view is created,
     * because it pushes the source and target pair into both. The target is always the user's
     * language, never one taken from the video.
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

    /**
     * postOnCreate() is called when all GUI initialization is completed, so the play list data
     * can be safely played.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate has built every view, so the player source, subtitle requests and
        // tracking all see initialized views and language fields.
        super.onPostCreate(savedInstanceState);

        if (mVideo != null) {
            // A null content URL leaves the player without a data source.
            String contentUrl = VideoDataHelper.getContentResourceUrl(mVideo);

            if (contentUrl != null) {
                mPlayerView.setDataSource(contentUrl);
            }

            // The thumbnail is loaded asynchronously by Picasso and shown as a preview until
            // onPlaying hides it; a blank URL skips it.
            String imageUrl = VideoDataHelper.getLargeThumbnailUrl(mVideo);
            if (imageUrl != null && !imageUrl.trim().equals("")) {
                Picasso.with(getApplicationContext())
                        .load(imageUrl)
                        .into(mImageViewPreview);
                mImageViewPreview.setVisibility(View.VISIBLE);
            }


            // When either subtitle type exists in the source language, the request is made with
            // type "standard", and VideoDataHelper resolves the file name; a null name makes
            // downloadSubtitle return early.
            if (VideoDataHelper.hasSubtitle(mVideo, mSourceLanguage,
                    "standard") ||
                    VideoDataHelper.hasSubtitle(mVideo, mSourceLanguage,
                            "premium")) {

                downloadSubtitle(mVideo, mSourceLanguage, "standard");
            }

            // Translated subtitles are requested only when the two languages differ, and
            // "syncTranslated" is preferred over "standard". For example, with source "en" and
            // target "ko", a "ko" syncTranslated file is used if listed, otherwise a "ko" standard
            // file, otherwise nothing.
            if (!mSourceLanguage.equalsIgnoreCase(mTargetLanguage)) {
                if (VideoDataHelper.hasSubtitle(mVideo, mTargetLanguage,
                        "syncTranslated")) {
                    downloadTranslatedSubtitle(mVideo, mTargetLanguage, "syncTranslated");
                } else if (VideoDataHelper.hasSubtitle(mVideo, mTargetLanguage,
                        "standard")) {
                    downloadTranslatedSubtitle(mVideo, mTargetLanguage, "standard");
                }
            }
        }

        // Set a timer
        Message hideMessage = Message.obtain();
        // Starts the same 3-second auto-hide for the action bar that is showing when the screen
        // opens.
        hideMessage.what = HIDE_ACTIONBAR;

        mActionBarHideHandler.sendMessageDelayed(hideMessage, 3 * 1000);

        if (mVideo != null) {
            // Tracks the video as an item: the id becomes the SKU, the title the name, the channel
            // type the category, the channel id the brand, and the transcript link the link; the
            // screen view is recorded with the path "/".
            EcommerceItem item = new EcommerceItem();
            item.setSku(mVideo.getId());
            item.setName(mVideo.getTitle());
            item.setCategory(String.valueOf(mVideo.getChannelType()));
            item.setBrand(String.valueOf(mVideo.getChannelId()));
            item.setLink(mVideo.getTranscriptLink());

            getTorvodorTracker().trackScreenView(item, "/", SCREEN_NAME);
        }
    }

    /**
     * Creates options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the player menu, which holds the add-to-playlist action.
        getMenuInflater().inflate(R.menu.menu_video_player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of super is ignored; this method reports every item as handled.
        super.onOptionsItemSelected(item);

        Log.d(TAG, "Selected option item = " + item.getTitle());

        // First check user session
        UserSessionManager userSessionManager =
                UserSessionManager.getInstance(getApplicationContext());
        UserSession session = userSessionManager.getSession();

        int id = item.getItemId();

        switch (id) {
            case R.id.action_add_to_my_playlist:
                // Signed-out users are sent to AuthActivity instead of adding the video.
                if (session != null && session.isSignedIn() == false) {
                    startActivity(new Intent(getApplicationContext(), AuthActivity.class));
                    return true;
                }

                addVideoToMyPlaylist(mVideo);
                break;

            default:
                // Any other item is also reported as handled, with no action.
                return true;
        }

        return true;
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "*** onPause");
        super.onPause();

        // Releases the player on every pause, then stops the timer, cancels the pending action-bar
        // hide, and pauses the dictionary view and the web view.
        mPlayerView.release();
        mDictionarySearchView.onPause();

        if (mActionBarHideHandler != null) {
            mActionBarHideHandler.removeMessages(HIDE_ACTIONBAR);
        }

        if (mTimer != null) {
            mTimer.stop();
        }

        if (mTranscriptWebView != null) {
            mTranscriptWebView.onPause();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "*** onStop");
        super.onStop();

        // Repeats the player release, the hide cancel and the timer stop done in onPause.
        mPlayerView.release();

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

        // Resumes the dictionary view and the web view paused in onPause, then reports the current
        // screen to the tracker.
        if (mDictionarySearchView != null) {
            mDictionarySearchView.onResume();
        }

        if (mTranscriptWebView != null) {
            mTranscriptWebView.onResume();
        }

        getTracker().setCurrentScreen(this, SCREEN_NAME, null);
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "*** onDestroy");

        super.onDestroy();

        // Releases the player and tears down the views, then clears the handler and timer fields
        // so the null checks in later callbacks skip them.
        mPlayerView.release();
        mDictionarySearchView.onDestroy();

        if (mActionBarHideHandler != null) {
            mActionBarHideHandler.removeMessages(HIDE_ACTIONBAR);
        }

        if (mTimer != null) {
            mTimer.stop();
        }

        if (mTranscriptView != null) {
            mTranscriptView.clearAll();
        }

        if (mTranscriptWebView != null) {
            mTranscriptWebView.onDestroy();
        }

        this.mActionBarHideHandler = null;
        this.mTimer = null;

        // Close database
        mVocabularyManager.closeDatabase();
    }


    /** PlaybackEventListener Implementations */

    @Override
    public void onPlaying() {
        // On playback start the action bar and its pending hide are dropped, the preview image is
        // hidden, and the timer is restarted.
        Log.d(TAG, "*** onPlaying");

        // Hide Action Bar
        if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
            getSupportActionBar().hide();
            mActionBarHideHandler.removeMessages(HIDE_ACTIONBAR);
        }

        mImageViewPreview.setVisibility(View.GONE);

        if (mTimer != null) {
            // Stopping first means the play call always starts from a stopped timer, even if
            // onPlaying arrives twice.
            mTimer.stop();
            mTimer.play();
        }

        // Reset
        if (mPausedToSearch) {
            // Any search pause is over once playback runs, so a later collapse of the panel will
            // not start the player again.
            mPausedToSearch = false;
        }

        // Syncs the async-translation overlay with mHasAsyncTranslatedTranscript on each start.
        // The transcript toolbar is hidden during normal playback but kept visible during a range
        // play.
        if (mTranscriptView != null) {
            mTranscriptView.changeTopSubtitleMode();
            if (mHasAsyncTranslatedTranscript) {
                mTranscriptView.setAsyncTranslationVisible(true);
            } else {
                mTranscriptView.setAsyncTranslationVisible(false);
            }

            // Hide Transcript Toolbar
            if (!mOnRangePlay) {
                mTranscriptToolbar.setVisibility(View.GONE);
            }
        }

        // The web view gets the same async-translation visibility and the same toolbar rule as the
        // transcript view.
        if (mTranscriptWebView != null) {
            if (mHasAsyncTranslatedTranscript) {
                mTranscriptWebView.setAsyncTranslationVisible(true);
            } else {
                mTranscriptWebView.setAsyncTranslationVisible(false);
            }

            // Hide Transcript Toolbar
            if (!mOnRangePlay) {
                mTranscriptToolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "*** onPaused");

        // Stops the timer and shows the transcript toolbar again, unless the pause came from a
        // dictionary lookup, in which case the toolbar stays hidden.
        if (mTimer != null) {
            mTimer.stop();
        }
        if (mTranscriptView != null && !mPausedToSearch) {
            mTranscriptToolbar.setVisibility(View.VISIBLE);
        }
        if (mTranscriptWebView != null && !mPausedToSearch) {
            mTranscriptToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "*** onStopped");

        // On stop the timer halts, the toolbar returns, and the transcript view's item selection
        // is cleared.
        if (mTimer != null) {
            mTimer.stop();
        }
        if (mTranscriptView != null) {
            mTranscriptToolbar.setVisibility(View.VISIBLE);
            mTranscriptView.clearTranscriptItemSelection();
        }
        if (mTranscriptWebView != null) {
            mTranscriptToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBuffering(boolean b) {
        Log.d(TAG, "*** onBuffering");
    }

    @Override
    public void onSeekTo(int milliSeconds) {
        Log.d(TAG, "*** onSeekTo: " + milliSeconds);
    }

    /**
     * PlayerTimer.PlayerTimerListener Implementations
     * Syncs the transcript with the elapsed playback time.
     */
    @Override
    public void onTimeElapsed(int millis) {
        // The seconds value is used only for the log line; the transcript calls take the raw
        // milliseconds.
        int seconds = DateUtil.convertMillisToSeconds(millis);
        Log.d(TAG, "*** onTimeElapsed: millis = " + millis + ", seconds = " + seconds);
        // Gated on mHasTranscriptLoaded, which is set when the subtitle download starts, so ticks
        // before the subtitle arrives still reach the transcript view.
        if (mHasTranscriptLoaded && mTranscriptView != null) {
            if (!mOnRangePlay) {
                // Scroll
                int position = mTranscriptView.scrollToTimedPosition(millis);
                if (position >= 0) {
                    Log.d(TAG, "*** scrollToTimedPosition: position = " + position);
                }
            } else {
                // highlight
                int position = mTranscriptView.highlightTimedPosition(millis);
                Log.d(TAG, "*** highlightTimedPosition: position = " + position);
            }
        }

        // The async translated subtitle is refreshed on every tick while a standard translation
        // was requested.
        if (mHasAsyncTranslatedTranscript && mTranscriptView != null) {
            TimedText timedText = mTranscriptView.showAsyncTranslatedSubtitle(millis);
            if (timedText != null) {
                Log.d(TAG, "*** showAsyncTranslatedTimedText: text = " + timedText.getText());
            }
        }
    }

    @Override
    public void onRangePlayStart(int millis) {
        // Keeps the transcript toolbar visible and switches ticks to highlighting until
        // onRangePlayStop.
        mOnRangePlay = true;
    }

    @Override
    public void onRangePlayStop(int millis) {
        mOnRangePlay = false;
    }

    /** TranscriptToolbar.TranscriptToolbarCallbacks Implementations */


    @Override
    public void onToolbarButtonCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
        // The translation toggle only changes the translation visibility of the transcript view;
        // it does nothing when the view is absent.
        if (toggleButton.getId() == R.id.toggleButtonTranslation) {

            if (mTranscriptView != null) {
                mTranscriptView.setTranslationVisible(isChecked);
            }

        } else if (toggleButton.getId() == R.id.toggleButtonTranscript) {

            // Checking the transcript toggle hides the web view and shows the transcript view.
            // Unchecking hides the transcript content but leaves the view itself visible.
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

        } else if (toggleButton.getId() == R.id.toggleButtonTranscriptWebView) {

            // Checking the web-view toggle hides the transcript view and shows the web view. The
            // page is loaded on the first check only, because mHasTranscriptUrlLoaded then stays
            // true.
            if (mTranscriptWebView != null) {
                if (isChecked) {
                    if (mTranscriptView != null) {
                        mTranscriptView.setVisibility(View.GONE);
                    }
                    mTranscriptWebView.setVisibility(View.VISIBLE);
                    mTranscriptWebView.setTranscriptVisible(true);

                    if (!mHasTranscriptUrlLoaded) {
                        mTranscriptWebView.loadUrl(mVideo.getTranscriptLink());
                        mHasTranscriptUrlLoaded = true;
                    }
                } else {
                    mTranscriptWebView.setTranscriptVisible(false);
                }
            }
        }
    }

    @Override
    public void onWordClick(TimedText timedText, ClickableTextView.Token token, int position) {
        // Handles a word tapped in the transcript: symbols are ignored, the word's context is
        // saved as JSON, playback is paused if it is running, and then either a service lookup or
        // a dictionary-panel search follows.
        final String tokenString = token.getToken();

        // Do not display symbols on the dictionary.
        if (TextParser.isSymbol(tokenString)) {
            return;
        }

        // Keep the linguistic context
        Map<String, Object> context = new HashMap<String, Object>();
        // Starts from the token's own linguistic-context map when it has one, then adds the line's
        // full text under "sentence".
        if (token.containsAttribute("linguisticContext")) {
            context = (Map<String, Object>) token.getAttribute("linguisticContext");
        }
        context.put("sentence", timedText.getText());

        Gson gson = new Gson();
        // The JSON is kept for tracking and saving. For example, a token without context in the
        // line "Hello world." gives {"sentence":"Hello world."}.
        this.mLinguisticContext = gson.toJson(context);

        Log.d(TAG, "*** linguisticContext: token = "
                + token.getToken() + " --> "+ mLinguisticContext);

        final ClickableTextView.Token finalToken = token;
        final TimedText finalTimedText = timedText;

        // Tokens carrying TAG_ID are looked up through the dictionary service by that id, except
        // under option 3. All other taps go to the dictionary panel's own search.
        if (mDictionarySearchOption != 3 &&

                token.containsAttribute("TAG_ID")) {

            String tagId = (String) token.getAttribute("TAG_ID");

            expandDictionarySearchView();

            // Only a video that is playing is paused here, and it is marked so that collapsing the
            // panel resumes it.
            if (mPlayerView != null && mPlayerView.isPlaying()) {
                mPausedToSearch = true;
                mPlayerView.pause();

                if (mVideoPlayerController.isShowing() == false) {
                    mVideoPlayerController.show();
                }
            }

            // Fetches the word entry by tag id for the current language pair; nothing is fetched
            // when the user is signed out.
            getDictionaryWordEntry(mSourceLanguage, mTargetLanguage, tagId, tokenString);
        } else {
            // runOnUiThread runs at once when already on the main thread, and otherwise posts the
            // search to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Option 2 opens the panel and appends the token to the search box, option 3
                    // searches the whole line, and any other option searches the token.
                    if (mDictionarySearchOption == 2) {
                        expandDictionarySearchView();
                        mDictionarySearchView.appendSearchKeyword(finalToken.getToken());
                    } else if (mDictionarySearchOption == 3) {
                        mDictionarySearchView.search(finalTimedText.getText(), false);
                    } else {
                        mDictionarySearchView.search(finalToken.getToken(), false);
                    }
                }
            });

            // Same pause-and-mark step as the service path, done after the search is scheduled.
            if (mPlayerView != null && mPlayerView.isPlaying()) {
                mPausedToSearch = true;
                mPlayerView.pause();

                if (mVideoPlayerController.isShowing() == false) {
                    mVideoPlayerController.show();
                }
            }
        }
    }

    @Override
    public void onTranscriptItemClick(TimedText timedText, int position) {
        // A tap on a transcript line pauses playback without setting mPausedToSearch, so
        // collapsing the panel does not resume it.
        Log.d(TAG, "*** onTranscriptItemClick: position = " + position);
        if (mPlayerView != null) {
            mPlayerView.pause();

            if (mVideoPlayerController.isShowing() == false) {
                mVideoPlayerController.show();
            }
        }
    }

    @Override
    public void onTranscriptItemPlayButtonClick(TimedText timedText, int position) {
        Log.d(TAG, "*** onTranscriptItemPlayButtonClick: position = " + position);

        // Converts the line's SRT-format start and end times to milliseconds and narrows them to
        // int for the timer.
        int startTime = (int) DateUtil.convertSRTPeriodFormatToMillis(timedText.getStartTime());
        int endTime = (int) DateUtil.convertSRTPeriodFormatToMillis(timedText.getEndTime());

        // Each click creates a new RangePlayTimer that plays only this line; its start and stop
        // callbacks toggle mOnRangePlay.
        RangePlayTimer rangePlayTimer = new RangePlayTimer(mPlayerView, startTime, endTime);
        rangePlayTimer.setRangePlayTimerListener(this);
        rangePlayTimer.play();
    }

    @Override
    public void onBuyButtonClick() {
        // Opens the store screen from the transcript's buy button.
        startActivity(new Intent(getApplicationContext(), StoreActivity.class));
    }

    /**
     * TranscriptWebView selection callback
     * @param text
     * @param linguisticContext
     */
    @Override
    public void onWebViewSelectionClick (final String text, String linguisticContext) {
        // The web view already supplies the linguistic context as a JSON string, so it is stored
        // unchanged.
        this.mLinguisticContext = linguisticContext;
        Log.d(TAG, "*** linguisticContext: text = "
                + text + " --> "+ linguisticContext);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Option 2 appends the selection to the search box; every other option, including
                // 3, searches the selected text directly.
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

        // A selection pauses playing video in the same way a tapped word does, so collapsing the
        // panel resumes it.
        if (mPlayerView != null && mPlayerView.isPlaying()) {
            mPausedToSearch = true;
            mPlayerView.pause();

            if (mVideoPlayerController.isShowing() == false) {
                mVideoPlayerController.show();
            }
        }
    }

    /**
     * Audio record clicks from the web view are ignored.
     */
    @Override
    public void onAudioRecordButtonClick (String text) {
    }


    /** DictionarySearchView Event Implementations */

    @Override
    public void onDictionarySearchOptionChanged (int option, DictionarySite site) {
        // Stores the option for later taps and passes it to the web view as its selection mode.
        mDictionarySearchOption = option;

        if (mTranscriptWebView != null) {
            mTranscriptWebView.setSelectionMode(option);
        }
    }

    @Override
    public void onDictionarySearched(final int searchOption, DictionarySite site,
            final String url, final String originalWord, String word,
            boolean userAction) {
        // Any search opens the panel if it is fully collapsed.
        expandDictionarySearchView();

        // A search started by the user drops the context of the last tapped word, so that context
        // is not attached to an unrelated query.
        if (userAction) {
            mLinguisticContext = null;
        }

        // Clears the definition field; onDictionaryPageLoaded fills it again if the loaded page
        // gives a definition.
        mDictionarySearchView.setDefinitionEditText("");

        Map<String, Object> context = new HashMap<String, Object>();
        Gson gson = new Gson();
        // The stored context is reused only when present and the option isn't 3; otherwise the
        // event carries only the keys added below.
        if (mLinguisticContext != null &&
                searchOption != 3) {
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            context = gson.fromJson(mLinguisticContext, type);
        }

        // Adds the query, language pair, dictionary id, channel id and video id to the context
        // map.
        context.put("query", originalWord);
        context.put("sl", site.getSourceLanguage());
        context.put("tl", site.getTargetLanguage());
        context.put("dic", site.getId());
        context.put("chnl", mVideo.getChannelId());
        context.put("src", mVideo.getId());

        final String jsonString = gson.toJson(context);

        // The event action carries the option, for example option 2 becomes "dictionarySearch_2".
        getTorvodorTracker().trackEvent(SCREEN_NAME, "dictionarySearch_" + searchOption, jsonString);
    }

    @Override
    public void onDictionaryPageLoaded(final int searchOption, DictionarySite site,
                                       String url, String originalWord, String word,
                                       String docType, String html, Vocabulary vocab) {
        // Fills the definition field only for a non-empty definition; the update is posted to the
        // UI thread.
        if (vocab != null &&
                vocab.getDefinition() != null &&
                !vocab.getDefinition().equals("")) {

            final String definition = vocab.getDefinition();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDictionarySearchView.setDefinitionEditText(definition);
                }
            });
        }

        // Recorded even when there is no definition; saveVocabulary refuses any vocabulary whose
        // word differs from this.
        mSearchedWord = word;
    }

    @Override
    public boolean onDictionarySaved(int searchOption, DictionarySite site, final String url,
            String originalWord, String word, Vocabulary vocab) {
        // Returns false without saving for option 3 or a null vocabulary; otherwise it returns
        // what saveVocabulary returns.
        if (searchOption == 3) {
            return false;
        } else {
            if (vocab == null) {
                return false;
            } else {
                final Vocabulary v = vocab;

                // Update Vocabulary entry
                v.setWord(originalWord);

                // Stores the word under the tapped original form, with the saved context, the
                // dictionary site id, the page URL and channel type 3.
                v.setLinguisticContext(mLinguisticContext);
                v.setDictionarySearchSite(site.getId());
                v.setDictionarySearchUrl(url);
                v.setSourceChannelType(3);
                // Video-derived source fields are set only when a video is present.
                if (mVideo != null) {
                    v.setSourceChannelId(mVideo.getChannelId());
                    v.setSourceContentType("video");
                    v.setSourceContentId(mVideo.getId());
                }

                if (mVideo != null) {
                    v.setAttribute("sourceChannelId", mVideo.getChannelId());
                }
                // The same source details are also written as attributes on the vocabulary.
                v.setAttribute("sourceChannelType", 3);
                v.setAttribute("sourceContentType", "video");

                // When the vocabulary has definitions, they are stored as JSON text shaped as
                // {"definitions": ...}.
                if (v.containsAttributeKey("definitions")) {
                    Map<String, Object> context = new HashMap<String, Object>();
                    context.put("definitions", v.getAttribute("definitions"));

                    Gson gson = new Gson();
                    v.setJsonText(gson.toJson(context));
                }

                // Write the vocabulary entry to the database
                long timestamp = DateUtil.getUTCDateTime().getMillis();
                // Created, updated and uploaded times all get the same UTC millisecond value.
                v.setCreatedAt(timestamp);
                v.setUpdatedAt(timestamp);
                v.setUploadedAt(timestamp);

                return saveVocabulary(v);
            }
        }
    }

    /**
     * Opens the panel to offset 0.3 only when it is fully collapsed; a panel that is already open
     * keeps its position.
     */
    private void expandDictionarySearchView() {
        if (mLayoutSlidingUpPanel.getSlideOffset() == 0) {
            mLayoutSlidingUpPanel.smoothSlideTo(0.3f, 0);
        }
    }

    /**
     * Slides the panel back to offset 0, the state expandDictionarySearchView checks for.
     */
    private void collapseDictionarySearchView() {
        mLayoutSlidingUpPanel.smoothSlideTo(0f, 0);
    }

    /**
     *
     * @param vocab
     * @return true if the current context valid.
     */
    protected boolean saveVocabulary(Vocabulary vocab) {

        // Only a vocabulary whose word equals mSearchedWord, the last loaded page's word, is
        // written; a null word returns false.
        if (vocab.getWord() != null &&
                vocab.getWord().equals(mSearchedWord)) {

            try {
                // Before adding the vocabulary entry, check database capacity
                final int currentVocabularySize = mVocabularyManager.getVocabularySize();
                final int maxVocabularySize = AndroidUtil.getSharedPreferenceInt(getApplication(),
                        "conf", "maxVocabularySize", 0);
                // Block insert
                if (currentVocabularySize >= maxVocabularySize) {
                    showVocabularySizeExceedWarnDialog(maxVocabularySize);
                    return false;
                }

                // Check if the current word already exists.
                Vocabulary existingVocabulary = mVocabularyManager.findByWordAndSourceContentUrl(
                        vocab.getSourceLanguage(),
                        vocab.getTargetLanguage(),
                        vocab.getWord(),
                        vocab.getSourceContentUrl());

                // Commit Vocabulary entry to the database.
                if (existingVocabulary == null) {
                    // A new word is inserted; a match on source language, target language, word
                    // and source content URL is updated instead. Both cases remember the word and
                    // show the same saved toast.
                    mVocabularyManager.addVocabularyEntry(vocab);
                    mPrevSavedWord = vocab.getWord();

                    Toast.makeText(this,
                            getResources().getString(R.string.msg_saved_word,
                                    vocab.getWord()),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Copies the existing row's id so the update replaces that row rather than
                    // adding a duplicate.
                    vocab.setId(existingVocabulary.getId());

                    mVocabularyManager.updateVocabularyEntry(vocab);
                    mPrevSavedWord = vocab.getWord();

                    Toast.makeText(this,
                            getResources().getString(R.string.msg_saved_word,
                                    vocab.getWord()),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any database error is logged and reported to the caller as not saved.
                Log.e(TAG, e.getMessage(), e);
                return false;
            }

            // Returns true when the word matched and the database calls completed. A thrown
            // exception is logged and returns false.
            return true;
        } else {
            // Do not save vocabulary
            return false;
        }
    }

    /**
     * Shows the limit in the dialog message; the OK button only dismisses the dialog.
     */
    protected void showVocabularySizeExceedWarnDialog(final int maxVocabularySize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_title_vocab_size_exceed)
                .setMessage(getString(R.string.dialog_message_vocab_size_exceed, maxVocabularySize));

        builder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns null for signed-out users, and both subtitle download methods then return at once,
     * so subtitles are fetched only after sign-in.
     */
    private static FileSvcApi getFileServiceEndpoint(Context context) {
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);

        UserSessionManager sessionManager =
                UserSessionManager.getInstance(context);
        UserSession session = sessionManager.getSession();

        if (session.isSignedIn()) {
            FileSvcApi fileService =
                    FileSvc.init(context, serviceUrl);
            return fileService;
        }

        return null;
    }

    /**
     * Fetches one subtitle file in the video language and streams it into the transcript view.
     */
    private void downloadSubtitle(
            Video video, String language, String type) {

        FileSvcApi fileService = getFileServiceEndpoint(getApplicationContext());
        if (fileService == null) {
            return;
        }
        // Guards against being called with any language other than the source language.
        if (!language.equalsIgnoreCase(mSourceLanguage)) {
            return;
        }

        // Final so the asynchronous callback can capture it.
        final int premiumLevel;
        String deviceId;

        UserSessionManager sessionManager =
                UserSessionManager.getInstance(getApplicationContext());
        UserSession session = sessionManager.getSession();
        Long userId = null;

        // Signed-in users send their id and device id with the request; otherwise both stay null.
        boolean signedIn = session.isSignedIn();
        if (signedIn) {
            User user = session.getUser(getApplicationContext());
            userId = user.getId();
            deviceId = user.getUserDevice().getDeviceId();
        } else {
            deviceId = null;
        }
        premiumLevel = session.getPremiumLevel(getApplicationContext());

        Log.d(TAG, String.format("*** userId = %s, deviceId = %s",
                (userId == null)? "null": userId, (deviceId == null)? "null": deviceId));

        String fileName = VideoDataHelper.getSubtitleFilename(video, language, type);

        if (fileName == null) {
            return;
        }

        // The transcript is marked loaded and its toolbar button checked before the request
        // returns, so a failed download still leaves timer syncing enabled.
        mHasTranscriptLoaded = true;
        mTranscriptToolbar.setTranscriptButtonChecked(true);

        // Retrofit delivers these callbacks on the Android main thread, so the transcript view and
        // toasts are touched directly.
        fileService.download(userId, deviceId, fileName)
                .enqueue(new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Response<ResponseBody> response) {
                        if (response.isSuccess()) {
                            InputStream content = response.body().byteStream();

                            try {
                                // Parses the body stream into the transcript view with premium
                                // level and type 1; parse errors are only logged.
                                VideoDataHelper.loadSubtitleStreamToTranscriptView(
                                        premiumLevel, content, mTranscriptView, 1);
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        } else {
                            // The message combines code and reason, for example "404 - Not Found",
                            // and is shown in the toast.
                            String errorMessage = response.code() + " - " + response.message();

                            try {
                                ResponseBody errorBody = response.errorBody();
                                Log.e(TAG, "*** RetrofitError: " + errorMessage + ": "
                                        + errorBody.string());
                            } catch (IOException e) {
                                // Unreadable error body; ignore
                            }

                            Toast.makeText(VideoPlayerActivity.this,
                                    "Unable to fetch the subtitle: " + errorMessage,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Handle error
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                        Toast.makeText(VideoPlayerActivity.this,
                                "Unable to fetch the subtitle.",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Fetches a subtitle in the user's language as the translation layer of the transcript view.
     */
    private void downloadTranslatedSubtitle(
            Video video, String language, String type) {

        FileSvcApi fileService = getFileServiceEndpoint(getApplicationContext());

        if (fileService == null) {
            return;
        }

        // Nothing is fetched when source and target match or when the requested language isn't the
        // target.
        if (mSourceLanguage.equalsIgnoreCase(mTargetLanguage)) {
            // do nothing
            return;
        }

        if (!language.equalsIgnoreCase(mTargetLanguage)) {
            // do nothing
            return;
        }

        final int premiumLevel;
        String deviceId;

        UserSessionManager sessionManager =
                UserSessionManager.getInstance(getApplicationContext());
        UserSession session = sessionManager.getSession();
        Long userId = null;

        boolean signedIn = session.isSignedIn();
        if (signedIn) {
            User user = session.getUser(getApplicationContext());
            userId = user.getId();
            deviceId = user.getUserDevice().getDeviceId();
        } else {
            deviceId = null;
        }
        premiumLevel = session.getPremiumLevel(getApplicationContext());

        Log.d(TAG, String.format("*** userId = %s, deviceId = %s",
                (userId == null)? "null": userId, (deviceId == null)? "null": deviceId));

        String fileName = VideoDataHelper.getSubtitleFilename(video, language, type);

        // Without a file name or a transcript view there is nowhere to load the translation.
        if (fileName == null || mTranscriptView == null) {
            return;
        }

        final int transcriptType;
        // "standard" marks the async translation and passes type 2, "syncTranslated" marks the
        // sync translation and passes type 3, and any other type passes 0 and sets no flags.
        if (type.equalsIgnoreCase("standard")) {
            mHasAsyncTranslatedTranscript = true;
            mTranscriptView.setTranslationDataType(TranscriptAdapter.TRANSLATION_ASYNC_DATA);
            mTranscriptToolbar.setTranslationButtonChecked(true);
            transcriptType = 2;
        } else if (type.equalsIgnoreCase("syncTranslated")) {
            mHasSyncTranslatedTranscript = true;
            mTranscriptView.setTranslationDataType(TranscriptAdapter.TRANSLATION_SYNC_DATA);
            mTranscriptToolbar.setTranslationButtonChecked(true);
            transcriptType = 3;
        } else {
            transcriptType = 0;
        }

        fileService.download(userId, deviceId, fileName)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Response<ResponseBody> response) {
                        if (response.isSuccess()) {
                            InputStream content = response.body().byteStream();

                            try {
                                // Loads the stream with the type chosen above; IO errors are only
                                // logged.
                                VideoDataHelper.loadSubtitleStreamToTranscriptView(
                                        premiumLevel, content, mTranscriptView, transcriptType);
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        } else {
                            String errorMessage = response.code() + " - " + response.message();

                            try {
                                ResponseBody errorBody = response.errorBody();
                                Log.e(TAG, "*** RetrofitError: " + errorMessage + ": "
                                        + errorBody.string());
                            } catch (IOException e) {
                                // Unreadable error body; ignore
                            }

                            Toast.makeText(VideoPlayerActivity.this,
                                    "Unable to fetch the subtitle: " + errorMessage,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Handle error
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                        Toast.makeText(VideoPlayerActivity.this,
                                "Unable to fetch the subtitle.",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Returns null for signed-out users, so word lookups by tag id silently do nothing.
     */
    private static DictionarySvcApi getDictionaryServiceEndpoint(Context context) {
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);

        UserSessionManager sessionManager =
                UserSessionManager.getInstance(context);
        UserSession session = sessionManager.getSession();

        if (session.isSignedIn()) {
            DictionarySvcApi wordService =
                    DictionarySvc.init(context, serviceUrl);
            return wordService;
        }

        return null;
    }


    /**
     * Looks up a dictionary entry by id, shows it in the panel, and tracks the lookup with the
     * stored linguistic context.
     */
    private void getDictionaryWordEntry(
            final String sl, final String tl, final String entryId, final String query) {

        DictionarySvcApi wordService = getDictionaryServiceEndpoint(getApplicationContext());
        if (wordService == null) {
            return;
        }

        Long userId = null;
        String deviceId = null;

        UserSessionManager sessionManager =
                UserSessionManager.getInstance(getApplicationContext());
        UserSession session = sessionManager.getSession();

        boolean signedIn = session.isSignedIn();
        if (signedIn) {
            User user = session.getUser(getApplicationContext());
            userId = user.getId();
            deviceId = user.getUserDevice().getDeviceId();
        }

        Log.d(TAG, String.format("*** userId = %s, deviceId = %s",
                (userId == null)? "null": userId, (deviceId == null)? "null": deviceId));

        // Sends the entry id, user and device (both null when signed out) and the language pair.
        wordService.getWordEntry(entryId, userId, deviceId, sl, tl)
                .enqueue(new Callback<WordEntry>() {
                    @Override
                    public void onResponse(Response<WordEntry> response) {
                        if (response.isSuccess()) {
                            WordEntry wordEntry = response.body();

                            // Shows the fetched entry in the dictionary panel before the tracking
                            // event is built.
                            mDictionarySearchView.showDictionary(wordEntry);

                            Map<String, Object> context = new HashMap<String, Object>();
                            Gson gson = new Gson();
                            // The saved context from the tap is parsed back into a map, and the
                            // lookup details are added to it.
                            if (mLinguisticContext != null) {
                                Type type = new TypeToken<Map<String, Object>>(){}.getType();
                                context = gson.fromJson(mLinguisticContext, type);
                            }

                            context.put("query", query);
                            context.put("entryId", wordEntry.getId());
                            context.put("word", wordEntry.getWord());
                            context.put("sl", sl);
                            context.put("tl", tl);
                            // Service lookups are logged with dic "torvodor" under action
                            // "dictionarySearch_0".
                            context.put("dic", "torvodor");
                            context.put("chnl", mVideo.getChannelId());
                            context.put("src", mVideo.getId());

                            final String jsonString = gson.toJson(context);

                            getTorvodorTracker().trackEvent(SCREEN_NAME,
                                    "dictionarySearch_0", jsonString);
                        } else {
                            String errorMessage = response.code() + " - " + response.message();

                            try {
                                ResponseBody errorBody = response.errorBody();
                                Log.e(TAG, "*** RetrofitError: " + errorMessage + ": "
                                        + errorBody.string());
                            } catch (IOException e) {
                                // Unreadable error body; ignore
                            }

                            Toast.makeText(VideoPlayerActivity.this,
                                    "Unable to fetch the dictionary word entry: " + errorMessage,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Handle error
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                        Toast.makeText(VideoPlayerActivity.this,
                                "Unable to fetch the dictionary word entry.",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }



    /**
     * Signed-in users get the service initialized with the extra true flag, others the plain form;
     * a service is returned in both cases.
     */
    private static VideoSvcApi getVideoServiceEndpoint(Context context) {
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);

        UserSessionManager sessionManager =
                UserSessionManager.getInstance(context);
        UserSession session = sessionManager.getSession();

        if (session.isSignedIn()) {
            VideoSvcApi videoService =
                    VideoSvc.init(context, serviceUrl, true);
            return videoService;
        } else {
            return VideoSvc.init(context, serviceUrl);
        }

    }

    /**
     * Posts a user-video record for the current user, broadcasts ACTION_ADD_TO_MY_VIDEO on
     * success, and shows a result toast.
     */
    private void addVideoToMyPlaylist(Video video) {

        VideoSvcApi videoService = getVideoServiceEndpoint(getApplicationContext());

        UserSessionManager sessionManager =
                UserSessionManager.getInstance(getApplicationContext());
        UserSession session = sessionManager.getSession();

        // The user id and device id are taken from the session's user before the record is built.
        User user = session.getUser(getApplicationContext());
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        UserVideo userVideo = new UserVideo();
        // The record carries the user id and name and the video's id, channel id and channel type.
        userVideo.setUserId(userId);
        userVideo.setUsername(user.getUsername());
        userVideo.setVideoId(video.getId());
        userVideo.setChannelId(video.getChannelId());
        userVideo.setChannelType(video.getChannelType());

        if (videoService == null) {
            return;
        }

        // On success the broadcast tells receivers that the playlist has changed; any failure
        // shows the same failure toast.
        videoService.insertUserVideo(userId, deviceId, userVideo)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        if (response.isSuccess()) {
                            String result = response.body();

                            Intent intent = new Intent("com.torvodor.reader.ACTION_ADD_TO_MY_VIDEO");
                            VideoPlayerActivity.this.sendBroadcast(intent);

                            Toast.makeText(VideoPlayerActivity.this,
                                    R.string.msg_success_add_video_to_playlist,
                                    Toast.LENGTH_SHORT).show();
                        } else {

                            String errorMessage = response.code() + " - " + response.message();

                            try {
                                ResponseBody errorBody = response.errorBody();
                                Log.e(TAG, "*** RetrofitError: " + errorMessage + ": "
                                        + errorBody.string());
                            } catch (IOException e) {
                                // Unreadable error body; ignore
                            }

                            Toast.makeText(VideoPlayerActivity.this,
                                    R.string.msg_fail_add_video_to_playlist,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Handle error
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                        Toast.makeText(VideoPlayerActivity.this,
                                R.string.msg_fail_add_video_to_playlist,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }



}
