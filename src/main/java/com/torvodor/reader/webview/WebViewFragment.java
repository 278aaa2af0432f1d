/*
 * Hosts a custom web view that shows a page with a sliding dictionary panel beneath it, so
 * selected text can be looked up and saved as vocabulary. newInstance packs the language, URL,
 * text zoom and optional Site into arguments, which onCreateView reads before wiring the web view,
 * its chrome and page clients, a script bridge, the download handler and the panel. The clients
 * report back through this class's callback methods, which drive the progress bar and find-words
 * button and forward page events to a host held by a weak reference. Selections go to the
 * DictionarySearchView, whose search, page-loaded and saved callbacks feed analytics events and
 * the local vocabulary database. Lifecycle methods pause and resume the web view, and onDestroy
 * closes the database and tears down the views.
 */
package com.torvodor.reader.webview;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.analytics.sdk.ecommerce.EcommerceItem;
import com.torvodor.reader.R;
import com.torvodor.reader.dao.VocabularyDBHelper;
import com.torvodor.reader.dao.VocabularyManager;
import com.torvodor.reader.endpoint.VocabularySvc;
import com.torvodor.reader.endpoint.VocabularySvcApi;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.model.ResponseResources;
import com.torvodor.reader.lib.slidinguppanel.SlidingUpPanelLayout;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.util.DateUtil;
import com.torvodor.reader.lib.webkit.VideoEnabledWebChromeClient;
import com.torvodor.reader.model.DictionarySite;
import com.torvodor.reader.model.PrefConsts;
import com.torvodor.reader.model.Site;
import com.torvodor.reader.model.Vocabulary;
import com.torvodor.reader.view.DictionarySearchView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the callback interfaces of the search view, the web view, its clients and the script
 * bridge, so every event from those parts arrives here.
 */
public class WebViewFragment extends BaseFragment implements DictionarySearchView.DictionarySearchCallbacks,
        SmartWebView.OnScrollCallbacks,
        SmartWebView.OnSelectionChangedCallback,
        SmartWebViewClient.WebViewClientCallbacks,
        SmartWebChromeClient.WebViewChromeClientCallbacks,
        SmartJavascriptInterfaceListener {

    /**
     * Host-side listener that receives page events forwarded from this fragment after the fragment
     * has updated its own state.
     */
    public interface WebViewFragmentCallbacks {
        void onPageFinished(String url);
        void onPageStarted(String url);
        void onProgressChanged(int progress, String progressMessage);
        void shouldOverrideUrlLoading(String url);
    }

    public static final String PARAM_NAME_URL = "url";
    public static final String PARAM_NAME_SITE = "site";
    public static final String PARAM_NAME_PAGE_LANGUAGE = "pageLanguage";
    public static final String PARAM_TEXT_ZOOM = "textZoom";

    private static final String TAG = WebViewFragment.class.getSimpleName();
    private static final String SCREEN_NAME = "WebView";

    protected SmartWebView mWebView;
    protected SmartWebChromeClient mWebChromeClient;
    protected ProgressBar mProgressBar;
    protected String mProgressMsg;
    protected int mProgressState;
    protected RelativeLayout mRootLayout;
    protected RelativeLayout mLayoutWebViewContainer;

    protected DictionarySearchView mViewDicSearch;
    protected SlidingUpPanelLayout mLayoutSlidingUpPanel;

    /**
     * JSON text sent with the latest selection; onDictionarySearched merges it into the tracked
     * event and onDictionarySaved stores it on the entry.
     */
    protected String mLinguisticContext;

    protected int mMaxScrollY;
    /**
     * Stays -1 until onScrollChanged first reports a position.
     */
    protected int mScrollY = -1;
    protected boolean mScrollChanged = false;

    protected String mTitle;
    protected String mNormalizedUrl;
    protected String mCurrentUrl;

    /**
     * Changing the value here has no effect on the web view or dictionary rules; setPageLanguage
     * must be used for that.
     */
    protected String mPageLanguage = "en";
    protected int mDictionarySearchOption = DictionarySearchView.WORD_SEARCH;
    /**
     * Reset to false by initialize on each new page.
     */
    protected boolean mParsable = false;
    protected String mSearch;

    /**
     * Set by onPageFinished and stopLoading, cleared when progress restarts at 0;
     * onProgressChanged uses it to decide whether a 100 report may hide the bar.
     */
    protected boolean mPageLoaded;
    protected int mDicSearchViewMaxHeight;
    /**
     * Tracked by the panel listener; anchored counts as expanded, so the back key collapses the
     * panel first.
     */
    protected boolean mBottomExpanded;

    protected VocabularyManager mVocabularyManager;
    protected VocabularyDBHelper mVocabularyDatabaseHelper;

    protected String mPrevSavedWord = null;
    /**
     * Word from the last dictionary page load; saveVocabulary refuses any entry whose word differs
     * from it.
     */
    protected String mSearchedWord = null;

    /**
     * -1 means no move has been seen since the last finger-up event.
     */
    protected float mCurScrollY = -1f;

    /**
     * Weak so the fragment does not keep its host alive; onProgressChanged checks it for null, but
     * onPageStarted, onPageFinished and shouldOverrideUrlLoading dereference it directly, so
     * setCallbackContainer must be called before pages load.
     */
    private WeakReference<WebViewFragmentCallbacks> mCallbackRef;

    private String mInitialUrl;
    private Site mSite;
    private int mTextZoom = 100;
    protected FloatingActionButton mFab;
    /**
     * True once highlighting has been posted for the current page; it keeps the find-words button
     * from being shown again until onPageStarted clears it.
     */
    protected boolean mFoundWords;


    /**
     * An object that does not implement WebViewFragmentCallbacks fails here with a
     * ClassCastException naming it; a null argument passes the cast and leaves a reference to
     * null.
     */
    public void setCallbackContainer(Object obj) {
        try {
            mCallbackRef = new WeakReference<>((WebViewFragmentCallbacks) obj);
        } catch (ClassCastException e) {
            throw new ClassCastException(obj.toString()
                    + " must implement WebViewFragmentCallbacks");
        }
    }

    public WebViewFragment() {
    }

    /**
     * Same as the four-argument factory with no Site, so no page-finished scripts run and no
     * screen views are tracked.
     */
    public static WebViewFragment newInstance(String pageLanguage, String url, int textZoom) {
        return newInstance(pageLanguage, url, textZoom, null);
    }

    public static WebViewFragment newInstance(String pageLanguage, String url, int textZoom, Site site) {
        Bundle args = new Bundle();
        args.putString(PARAM_NAME_PAGE_LANGUAGE, pageLanguage);
        args.putString(PARAM_NAME_URL, url);
        args.putInt(PARAM_TEXT_ZOOM, textZoom);
        args.putSerializable(PARAM_NAME_SITE, site);

        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs from onCreateView; a missing text-zoom key reads as 0 and a missing language reads as
     * null, which setPageLanguage tolerates.
     */
    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            mPageLanguage = bundle.getString(PARAM_NAME_PAGE_LANGUAGE);
            mInitialUrl = bundle.getString(PARAM_NAME_URL);
            mTextZoom = bundle.getInt(PARAM_TEXT_ZOOM);
            mSite = (Site)bundle.getSerializable(PARAM_NAME_SITE);
        }
    }

    /**
     * Order matters: the vocabulary singleton is set up before getInstance, arguments are read
     * before the web view is configured, and the dictionary view is found before setPageLanguage
     * uses it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        // Open database.
        mVocabularyDatabaseHelper = new VocabularyDBHelper(getContext());
        VocabularyManager.initializeInstance(mVocabularyDatabaseHelper);
        mVocabularyManager = VocabularyManager.getInstance();
        // A failed open is only logged, so the view still appears and later database calls may
        // fail and be caught where they are made.
        try {
            mVocabularyManager.openDatabase();
        } catch (Exception e) {
            Log.e(TAG, "VocabularyManager failed to open!", e);
        }

        readBundle(this.getArguments());

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mRootLayout = (RelativeLayout) view.findViewById(R.id.rootLayout);

        // Find words button - FAB
        mFab = (FloatingActionButton)view.findViewById(R.id.fab);
        mFab.setOnClickListener(mFabOnClickListener);

        mWebView = (SmartWebView) view.findViewById(R.id.webView);
        // Initialize web view.
        setupWebView(inflater, view, mWebView);
        mWebView.setOnScrollCallbacks(this);
        mWebView.setOnSelectionChangedCallback(this);
        mWebView.setPageLanguage(mPageLanguage);
        setTextZoom(mTextZoom);

        // Removes itself after its first run; it records the initial scroll position and maximum
        // scroll once the web view has been measured.
        mWebView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        // Loading starts here, so client callbacks may arrive later; they rely on the rest of this
        // method having completed.
        if (mInitialUrl != null) {
            onProgressChanged(0, getString(R.string.msg_loading));
            loadUrl(mInitialUrl);
        }

        mViewDicSearch = (DictionarySearchView)view.findViewById(R.id.viewDicSearch);
        mViewDicSearch.setCallbackContainer(this);
        mViewDicSearch.setParsable(true);

        mLayoutSlidingUpPanel = (SlidingUpPanelLayout) view.findViewById(R.id.slidingLayout);
        // Keeps mBottomExpanded in step with the panel: expanded and anchored set it, collapsed
        // and hidden clear it.
        mLayoutSlidingUpPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelExpanded(View panel) {
                Log.d(TAG, "onPanelExpanded");
                mBottomExpanded = true;
            }

            @Override
            public void onPanelCollapsed(View panel) {
                Log.d(TAG, "onPanelCollapsed");
                mBottomExpanded = false;
            }

            @Override
            public void onPanelAnchored(View panel) {
                Log.d(TAG, "onPanelAnchored");

                mBottomExpanded = true;
            }

            @Override
            public void onPanelHidden(View panel) {
                Log.d(TAG, "onPanelHidden");

                mBottomExpanded = false;
            }
        });
        // Repeated here because the earlier language call reached only the web view; this one also
        // sets the dictionary language rule now that mViewDicSearch exists.
        setPageLanguage(mPageLanguage);

        DisplayMetrics size = AndroidUtil.getWindowSize(getActivity());
        int height = size.heightPixels;
        // For example a 1920-pixel tall window gives (int)(1920 * 0.33) = 633 pixels.
        mDicSearchViewMaxHeight = (int)(height * 0.33); // 33% of screen height.

        // A window size that yields less than one pixel falls back to the layout dimension.
        if (mDicSearchViewMaxHeight < 1) {
            mDicSearchViewMaxHeight = (int)getResources().getDimension(R.dimen.yg__bottom_bar_expanded_height);
        }

        Toast.makeText(getContext(), getString(R.string.msg_webview_quide),
                Toast.LENGTH_SHORT).show();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps these fields across configuration changes while the view is
        // rebuilt.
        setRetainInstance(true);
    }

    /**
     * A null language is stored but leaves the web view's language and the dictionary rule
     * unchanged. Requires mWebView and mViewDicSearch to be set.
     */
    public void setPageLanguage(String pageLanguage) {
        mPageLanguage = pageLanguage;
        if (pageLanguage == null) return;
        mWebView.setPageLanguage(pageLanguage);

        // The rule pairs the page language with the user's language so the panel can pick
        // dictionaries between them.
        String userLanguage = AndroidUtil.getUserLanguage(getContext());
        mViewDicSearch.setDictionaryLanguageRule(pageLanguage, userLanguage);
    }

    public void setSite(Site site) {
        mSite = site;
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Connects the chrome client for full-screen video, this fragment as callback target for both
     * clients, the script bridge and downloads.
     */
    private void setupWebView(LayoutInflater inflater, View rootView, SmartWebView webView) {
        View nonVideoLayout = rootView.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup)rootView.findViewById(R.id.videoLayout);
        View loadingView = inflater.inflate(R.layout.view_loading_video, null);

        // The chrome client swaps between the normal layout and the video layout, showing the
        // inflated loading view while video starts.
        mWebChromeClient = new SmartWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView);
        mWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Hide or restore the window decorations and keep the screen on while in full screen.
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        //noinspection all
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    // The restore path clears exactly the two flags the full-screen path set and
                    // returns the system bars to visible.
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        //noinspection all
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });
        mWebChromeClient.setCallbackContainer(this);
        webView.setWebChromeClient(mWebChromeClient);

        // The page client comes from SmartWebView itself; only its callback target is set here.
        SmartWebViewClient webViewClient = webView.getWebViewClient();
        webViewClient.setCallbackContainer(this);

        // Pages reach this fragment through this bridge; findWords calls into it by script.
        SmartJavascriptInterface sji = new SmartJavascriptInterface(this);
        webView.addJavascriptInterface(sji, sji.getInterfaceName());

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // When permission is missing a request is shown and this download is dropped, so
                // the user has to start it again after granting.
                boolean permissionGranted = hasStoragePermission();

                if (permissionGranted) {
                    Toast.makeText(getContext(), "Downloading file...", Toast.LENGTH_LONG).show();
                    // The name is guessed from the URL, Content-Disposition header and MIME type,
                    // and the file goes into the public Downloads folder.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                }
            }
        });
    }

    private final static int PERMISSION_REQUEST_CODE = 1;

    /**
     * Returns true when writing to external storage is allowed; on API 23 and above a missing
     * grant triggers a request with PERMISSION_REQUEST_CODE and returns false at once.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "You have WRITE_EXTERNAL_STORAGE permission");
                return true;
            } else {
                Log.d(TAG, "You have asked for WRITE_EXTERNAL_STORAGE permission");
                ActivityCompat.requestPermissions(getActivity(), new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.d(TAG, "You already have the permission");
            return true;
        }
    }

    /**
     * Resumes the web view's timers before the view itself, then the dictionary view.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "*** onResume");

        super.onResume();

        mWebView.resumeTimers();
        mWebView.onResume();

        mViewDicSearch.onResume();
    }

    /**
     * Pauses any extra processing associated with this fragment's WebView and tells the WebView
     * to pause.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "*** onPause");

        super.onPause();

        // The reflective call reaches WebView's public no-argument onPause by name; failures are
        // printed and ignored.
        callHiddenWebViewMethod("onPause");

        mWebView.pauseTimers();
        mWebView.onPause();

        mViewDicSearch.onPause();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Pauses the web view reflectively on stop, without pausing its timers.
     */
    @Override
    public void onStop() {
        Log.d(TAG, "*** onStop");

        super.onStop();

        callHiddenWebViewMethod("onPause");
    }

    /**
     * Closes the database before the teardown in releaseMemory sets mVocabularyManager to null.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "*** onDestroy");

        mVocabularyManager.closeDatabase();
        super.onDestroy();

        releaseMemory();
    }

    /**
     * Tears down the web view and releases the views and listeners held by this fragment.
     */
    private void releaseMemory() {
        // Expects onCreateView to have run, as mRootLayout is not null-checked.
        mRootLayout.removeAllViews();

        if (mWebView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The layout listener is removed before destroy so it cannot fire on a destroyed
                // view.
                mWebView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
            } else {
                mWebView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
            }
            mWebView.stopLoading();
            mWebView.setTag(null);
            mWebView.clearHistory();
            // Clearing both clients stops further callbacks into this fragment once its fields are
            // null.
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();
            mWebView.destroy();
        }

        if (mViewDicSearch != null) {
            mViewDicSearch.onDestroy();
        }

        if (mLayoutWebViewContainer != null) {
            mLayoutWebViewContainer.removeAllViews();
        }

        if (mWebChromeClient != null) {
            mWebChromeClient.setOnToggledFullscreen(null);
        }


        if (mLayoutSlidingUpPanel != null) {
            mLayoutSlidingUpPanel.setPanelSlideListener(null);
            mLayoutSlidingUpPanel.removeAllViews();
        }

        // Nulling these fields makes later calls to the null-checked helpers such as stopLoading,
        // clearHistory and clearWordsHighlighting do nothing.
        mGlobalLayoutListener = null;

        mLayoutSlidingUpPanel = null;
        mLayoutWebViewContainer = null;

        mProgressBar = null;
        mVocabularyManager = null;

        mLinguisticContext = null;

        mWebView = null;
        mWebChromeClient = null;
        mViewDicSearch = null;
    }

    /**
     * Checks in order: an open panel is collapsed, then full-screen video is exited, then web
     * history is walked back; it returns true only when none of these consumed the press.
     */
    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed: mBottomExpanded = " + mBottomExpanded);
        if (mBottomExpanded) {
            collapseDictionarySearchView();
            mBottomExpanded = false;
            return false;
        }

        if (mWebChromeClient.onBackPressed()) {
            return false;
        }
        if (mWebView.canGoBack()) {
            // Clears the stored URL before going back; onPageStarted then records the URL of the
            // previous page.
            initialize(null);
            mWebView.goBack();

            if (mViewDicSearch != null) {
                collapseDictionarySearchView();
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on mWebView; a null view
     * skips the call and each reflection exception is printed and swallowed.
     */
    private void callHiddenWebViewMethod(String name){
        if (mWebView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(mWebView);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires setCallbackContainer to have been called with a live object, as the host is called
     * without a null check.
     */
    @Override
    public void onPageStarted(String url) {
        // The web view's internal error page does not replace the stored URL.
        if (!url.equalsIgnoreCase("data:text/html,chromewebdata")) {
            initialize(url);
        }

        onProgressChanged(0, getString(R.string.msg_loading));
        collapseDictionarySearchView();

        mCallbackRef.get().onPageStarted(url);

        // Cleared so the find-words button can appear again on the new page.
        mFoundWords = false;
    }

    /**
     * Runs the Site's page-finished scripts, then marks the page loaded, finishes and hides the
     * progress bar and forwards the event.
     */
    @Override
    public void onPageFinished(String url) {
        try {
            if (mSite != null) {
                String jsonText = mSite.getJsonText();
                if (jsonText != null && !jsonText.trim().equals("")) {
                    // Gson turns JSON arrays in an untyped map into lists, which is why the cast
                    // below reads them as ArrayList<String>.
                    Map<String, Object> jsonObj = new Gson().fromJson(jsonText, new TypeToken<Map<String, Object>>() { }.getType());
                    List<String> pageLoadJavascripts;
                    // Each entry of javascriptsOnPageFinished is passed to loadUrl in list order;
                    // any parse or cast error is logged and skipped so the page still counts as
                    // loaded.
                    if (jsonObj.containsKey("javascriptsOnPageFinished")) {
                        pageLoadJavascripts = (ArrayList<String>) jsonObj.get("javascriptsOnPageFinished");
                        for (String js : pageLoadJavascripts) {
                            Log.d(TAG, "*** onPageFinished: " + js);
                            mWebView.loadUrl(js);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        mPageLoaded = true;
        mProgressBar.setProgress(100);
        mProgressBar.setVisibility(View.GONE);

        setFabVisibility(View.INVISIBLE);
        mCallbackRef.get().onPageFinished(url);
    }

    /**
     * Pages in any language other than en keep the button hidden; for en pages the button changes
     * only while no words are found, and a request to show it is turned into INVISIBLE while
     * progress is under 100.
     */
    public void setFabVisibility(int visibility) {
        if (mFab != null && !"en".equals(mPageLanguage)) {
            mFab.setVisibility(View.INVISIBLE);
        } else {
            if (mFab != null && !mFoundWords) {
                if (mProgressState < 100 && visibility == View.VISIBLE) {
                    mFab.setVisibility(View.INVISIBLE);
                } else {
                    mFab.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * On first layout it unregisters itself, then records the current scroll and the maximum
     * scroll as scroll range minus view height, for example 5000 - 1200 = 3800.
     */
    ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int apiLevel = Build.VERSION.SDK_INT;
            try {
                // Either branch removes the same listener; the name changed on API 16. A null web
                // view after teardown is caught and ignored.
                if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN) {
                    mWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            } catch (NullPointerException e) {
            }

            try {
                onScrollChanged(mWebView.getScrollY());
                mMaxScrollY = mWebView.computeVerticalScrollRange() - mWebView.getHeight();
            } catch (NullPointerException ignored) {
            }
        }
    };

    View.OnClickListener mFabOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            findWords();
        }
    };

    /**
     * Sends the page URL and the full html element markup to window.Android.findWords, then hides
     * the button.
     */
    public void findWords() {
        // Gson quotes and escapes the URL so it forms a valid script string literal; a null URL
        // becomes the text null.
        String urlLiteral = new Gson().toJson(String.valueOf(mCurrentUrl));
        String findWordsJs = "javascript:window.Android.findWords(" + urlLiteral + ", document.getElementsByTagName('html')[0].innerHTML);";
        mWebView.loadUrl(findWordsJs);
        setFabVisibility(View.INVISIBLE);
    }

    /**
     * The web view is touched only inside post, which runs the highlight script on the UI thread
     * and then sets mFoundWords.
     */
    @Override
    public void sjiFindWords(String baseUrl, String bodyHtml) {
        Log.d(TAG, "*** body = " + bodyHtml);
        Map<String, String> matchedWords = new HashMap<>();
        String gsonText = new Gson().toJson(matchedWords);
        final String javascriptHighlightWords = String.format(Locale.US, "javascript:highlightWords('%s');", gsonText);

        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(javascriptHighlightWords);
                mFoundWords = true;
            }
        });
    }

    /**
     * No-op after teardown; it calls the page's removeHighlighting function.
     */
    public void clearWordsHighlighting() {
        if (mWebView != null) {
            String clearHighlightingJs = "javascript:removeHighlighting();";
            mWebView.loadUrl(clearHighlightingJs);
        }
    }

    /**
     * No-op after teardown; it calls the page's removeWordCaptions function.
     */
    public void clearWordCaptions() {
        if (mWebView != null) {
            String clearWordCaptionsJs = "javascript:removeWordCaptions();";
            mWebView.loadUrl(clearWordCaptionsJs);
        }
    }

    /**
     * With a Site set, the target URL is tracked as an e-commerce item whose SKU and link are the
     * URL, with the Site's category and id as category and brand; the host is then told of the
     * URL.
     */
    @Override
    public void shouldOverrideUrlLoading(String url) {
        Log.d(TAG, "**** shouldOverrideUrlLoading: " + url);

        if (mSite != null) {
            EcommerceItem item = new EcommerceItem();
            item.setSku(url);
            item.setName(getPageTitle());
            item.setCategory(String.valueOf(mSite.getCategoryId()));
            item.setBrand(String.valueOf(mSite.getId()));
            item.setLink(url);

            getTorvodorTracker().trackScreenView(item, "/", SCREEN_NAME);
        }

        mCallbackRef.get().shouldOverrideUrlLoading(url);
    }

    /**
     * Stores the progress, informs the host when one is attached, then updates the bar on the UI
     * thread; a detached fragment skips the bar update.
     */
    @Override
    public void onProgressChanged(int progress, String progressMessage) {
        mProgressState = progress;
        mProgressMsg = progressMessage;

        if (mCallbackRef != null) {
            if (mCallbackRef.get() != null) {
                mCallbackRef.get().onProgressChanged(progress, progressMessage);
            }
        }

        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(mProgressState);
                // The secondary bar runs 25 points ahead, for example 40 gives 65.
                mProgressBar.setSecondaryProgress(mProgressState+25);

                // Progress 0 marks a fresh load, so the bar is shown on top and the page counts as
                // not loaded.
                if (mProgressState == 0) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.bringToFront();
                    mPageLoaded = false;
                }

                if (mProgressState < 100) {
                    setFabVisibility(View.INVISIBLE);
                }

                // A 100 report hides the bar only after onPageFinished; before that the bar is
                // held at 98 until onPageFinished sets it to 100 and hides it.
                if (mProgressState == 100 && mPageLoaded) {
                    mProgressBar.setVisibility(View.GONE);
                    setFabVisibility(View.INVISIBLE);
                } else if (mProgressState == 100 && !mPageLoaded) {
                    mProgressBar.setProgress(98);
                    setFabVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * The stored title takes priority over the web view's in getPageTitle.
     */
    @Override
    public void onReceivedTitle(String title) {
        Log.d(TAG, "*** onReceivedTitle = " + title);

        mTitle = title;
    }

    /**
     * Records a new current URL, possibly null, and resets the parsable flag; normalizeUrl returns
     * its input, so the normalized URL equals the URL.
     */
    public void initialize(String url) {
        mCurrentUrl = url;

        // Normalize URL.
        String normalizedUrl = normalizeUrl(url);

        if (mNormalizedUrl == null || !mNormalizedUrl.equalsIgnoreCase(normalizedUrl)) {
            mNormalizedUrl = normalizedUrl;
        }

        mParsable = false;
    }

    /**
     * With no stored URL, a script forces the page to reload itself instead.
     */
    public void reload() {
        Log.d(TAG, "*** reloaded:::url = " + mCurrentUrl);
        if (mCurrentUrl != null) {
            mWebView.loadUrl(mCurrentUrl);
        } else {
            String javascript = "javascript:window.location.reload(true)";
            mWebView.loadUrl(javascript);
        }
    }

    /**
     * Marks loading finished so the bar is hidden now and a later 100 report treats the page as
     * loaded.
     */
    public void stopLoading() {
        if (mWebView != null) {
            mWebView.stopLoading();
        }

        mProgressState = 100;
        mPageLoaded = true;
        if (mProgressBar!= null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public void clearHistory() {
        if (mWebView != null) {
            mWebView.clearHistory();
        }
    }

    /**
     * Falls back to the web view's title when no non-blank title was received.
     */
    public String getPageTitle() {
        if (mTitle != null && !mTitle.trim().equals("")) return mTitle;

        return mWebView.getTitle();
    }

    public String getUrl() {
        return mWebView.getUrl();
    }

    /**
     * Resets the move tracking so the next move event starts afresh.
     */
    @Override
    public void onScrollUpMotionEvent(float currentY) { // Scroll-Up
        mCurScrollY = -1f;
    }

    @Override
    public void onScrollCancelMotionEvent(float currentY) {
        mScrollChanged = false;
    }

    /**
     * Records the scroll position and sets mScrollChanged once the ratio to mMaxScrollY is above
     * zero.
     */
    @Override
    public void onScrollChanged(int scrollY) {
        float scrollPercent = ((float) scrollY) / mMaxScrollY;

        if (scrollPercent > 0.0f) {
            mScrollChanged = true;
        }

        mScrollY = scrollY;
    }

    /**
     * Only the latest Y is kept; each move event compares against the previous one.
     */
    @Override
    public void onScrollMoveMotionEvent(float currentY) {
        boolean hidden = false;
        if (mCurScrollY > 0.0f && (mCurScrollY - currentY < -5.00f)) {
            hidden = true;
        } else if (mCurScrollY > 0.0f) {
        } else if (mCurScrollY == 0.0f) {
        }

        mCurScrollY = currentY;
    }

    @Override
    public void onScrollDownMotionEvent(float currentY) {}

    /**
     * Sentence search puts the web view in sentence selection mode; every other option, idiom
     * included, uses word mode.
     */
    @Override
    public void onDictionarySearchOptionChanged(int searchOption, DictionarySite site) {
        mDictionarySearchOption = searchOption;

        if (mDictionarySearchOption == DictionarySearchView.SENTENCE_SEARCH) {
            mWebView.setSelectionMode("sentence");
        } else {
            mWebView.setSelectionMode("word");
        }
    }

    /**
     * Opens the panel, clears the definition box and tracks the search as an event named
     * dictionarySearch_ plus the option number.
     */
    @Override
    public void onDictionarySearched(int searchOption, DictionarySite site, String url, String originalWord, String word, boolean exactMatch) {
        expandDictionarySearchView();
        // An exact match drops the selection context so only the query fields are tracked.
        if (exactMatch) {
            mLinguisticContext = null;
        }
        mViewDicSearch.setDefinitionEditText("");

        Map<String, Object> context = new HashMap<>();
        Gson gson = new Gson();
        // The selection context is merged only for word and idiom searches; the fixed keys put
        // below replace any of the same name from it.
        if (mLinguisticContext != null && searchOption != DictionarySearchView.SENTENCE_SEARCH) {
            Type type = new TypeToken<Map<String, Object>>() { }.getType();
            context = gson.fromJson(mLinguisticContext, type);
        }
        context.put("query", originalWord);
        context.put("sl", site.getSourceLanguage());
        context.put("tl", site.getTargetLanguage());
        context.put("dic", site.getId());
        context.put("src", getUrl());
        String jsonText = gson.toJson(context);

        getTorvodorTracker().trackEvent(SCREEN_NAME, "dictionarySearch_" + searchOption, jsonText);
    }

    @Override
    public void onAudioRecordButtonClick(final String word) {
    }

    /**
     * A non-empty definition is shown on the UI thread; the word is recorded whether or not one
     * was found.
     */
    @Override
    public void onDictionaryPageLoaded(int searchOption, DictionarySite site, String url, String originalWord, String word, String docType, String html, Vocabulary vocabulary) {
        if (vocabulary != null && vocabulary.getDefinition() != null && !vocabulary.getDefinition().equals("")) {
            final String definition = vocabulary.getDefinition();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mViewDicSearch.setDefinitionEditText(definition);
                }
            });
        }

        mSearchedWord = word;
    }

    /**
     * Fills source, dictionary, context and timestamp fields and stores the entry; returns false
     * for sentence searches, a null entry or when saveVocabulary declines.
     */
    @Override
    public boolean onDictionarySaved(int searchOption, DictionarySite site, String url, String originalWord, String word, Vocabulary vocabulary) {
        if (searchOption == DictionarySearchView.SENTENCE_SEARCH) {
            return false;
        }
        if (vocabulary == null) return false;

        vocabulary.setWord(originalWord);
        vocabulary.setLinguisticContext(mLinguisticContext);

        vocabulary.setDictionarySearchSite(site.getId());
        vocabulary.setDictionarySearchUrl(url);
        vocabulary.setSourceChannelType(1);
        if (mSite != null) {
            vocabulary.setSourceChannelId(mSite.getId());
        }
        vocabulary.setSourceContentType("web");
        vocabulary.setSourceContentUrl(mCurrentUrl);

        if (mSite != null) {
            vocabulary.setAttribute("sourceChannelId", mSite.getId());
        }
        vocabulary.setAttribute("sourceChannelType", 1);
        vocabulary.setAttribute("sourceContentType", "web");

        // Only the definitions attribute is kept in the entry's JSON text.
        if (vocabulary.containsAttributeKey("definitions")) {
            Map<String, Object> attribute = new HashMap<>();
            attribute.put("definitions", vocabulary.getAttribute("definitions"));
            vocabulary.setJsonText(new Gson().toJson(attribute));
        }

        // One UTC millisecond value is used for created, updated and uploaded times.
        long timestamp = DateUtil.getUTCDateTime().getMillis();
        vocabulary.setCreatedAt(timestamp);
        vocabulary.setUpdatedAt(timestamp);
        vocabulary.setUploadedAt(timestamp);

        return saveVocabulary(vocabulary);
    }

    /**
     * Shows the limit in the message with a single OK button that dismisses the dialog.
     */
    protected void showVocabularySizeExceedWarnDialog(int vocabLimitSize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_title_vocab_size_exceed)
                .setMessage(getString(R.string.dialog_message_vocab_size_exceed, vocabLimitSize));

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the panel to the 0.23 offset only when it is fully collapsed, so an open panel keeps
     * its position.
     */
    protected void expandDictionarySearchView() {
        if (mLayoutSlidingUpPanel.getSlideOffset() == 0) {
            mLayoutSlidingUpPanel.smoothSlideTo(0.23f, 0);
        }
    }

    protected void collapseDictionarySearchView() {
        mLayoutSlidingUpPanel.smoothSlideTo(0, 0);
    }

    /**
     * Requires a non-null context string, as it is copied with new String.
     */
    @Override
    public void onSelectionChanged(String selectedText, String linguisticContext) {
        mSearch = selectedText;
        mLinguisticContext = new String(linguisticContext);

        Log.d(TAG, "*** searchDictionary:::search = " + mSearch);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Idiom search adds the selection to the keyword and opens the panel for more
                // input; other modes search at once.
                if (mDictionarySearchOption == DictionarySearchView.IDIOM_SEARCH) {
                    expandDictionarySearchView();
                    mViewDicSearch.appendSearchKeyword(mSearch);
                } else {
                    mViewDicSearch.search(mSearch, false);
                }
            }
        });
    }


    /**
     * Stores the URL before loading so reload and saved entries refer to it even before
     * onPageStarted.
     */
    public void loadUrl(String url) {
        mCurrentUrl = url;
        mWebView.loadUrl(url);
    }

    public void setTextZoom(int textZoom) {
        AndroidUtil.setWebViewTextZoom(mWebView, textZoom);
    }

    /**
     * Returns a service client only for a signed-in session, otherwise null.
     */
    private static VocabularySvcApi getVocabularyServiceEndpoint(Context context) {
        String vocabularySvcEndpointUrl = AndroidUtil.getSecuredServiceUrl(context);

        UserSessionManager sessionManager = UserSessionManager.getInstance(context);

        if (sessionManager.getSession().isSignedIn()) {
            return VocabularySvc.init(context, vocabularySvcEndpointUrl);
        } else {
            return null;
        }
    }

    /**
     * Returns true only when the entry's word matches mSearchedWord, the size limit allows it and
     * the add or update completes; any exception is logged and returns false.
     */
    protected boolean saveVocabulary(Vocabulary vocabulary) {
        if (vocabulary.getWord() == null || !vocabulary.getWord().equals(mSearchedWord)) {
            return false;
        }

        try {
            int currentVocabSize = mVocabularyManager.getVocabularySize();
            // With the preference absent the limit is 0, so any size meets it and the warning
            // shows instead of saving; for example 500 stored against a limit of 500 also stops
            // here.
            int maxVocabSize = AndroidUtil.getSharedPreferenceInt(getContext(),
                    PrefConsts.PREF_NAME_CONF, "maxVocabularySize", 0);
            Log.d(TAG, "*** currentVocabSize = " + currentVocabSize + ", maxVocabSize = " + maxVocabSize);
            if (currentVocabSize >= maxVocabSize) {
                showVocabularySizeExceedWarnDialog(maxVocabSize);
                return false;
            }

            // An entry counts as existing when languages, word and source URL all match, so the
            // same word from another page becomes a new entry.
            Vocabulary existingEntry = mVocabularyManager.findByWordAndSourceContentUrl(vocabulary.getSourceLanguage(), vocabulary.getTargetLanguage(),
                    vocabulary.getWord(), vocabulary.getSourceContentUrl());

            if (existingEntry == null) {
                mVocabularyManager.addVocabularyEntry(vocabulary);
                mPrevSavedWord = vocabulary.getWord();

                Toast.makeText(getContext(), getResources().getString(R.string.msg_saved_word, vocabulary.getWord()),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Reusing the stored id makes the update replace that entry rather than add a
                // duplicate.
                vocabulary.setId(existingEntry.getId());
                mVocabularyManager.updateVocabularyEntry(vocabulary);
                mPrevSavedWord = vocabulary.getWord();

                Toast.makeText(getContext(), getResources().getString(R.string.msg_saved_word, vocabulary.getWord()),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }

        return true;
    }

    private void saveVocabularyToServer(final Vocabulary vocabulary) {
        UserSession session = UserSessionManager.getInstance(getContext()).getSession();
        VocabularySvcApi vocabularySvc = getVocabularyServiceEndpoint(getContext());
        if (vocabularySvc == null) return;

        User user = session.getUser(getContext());
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();
        vocabulary.setUserId(userId);

        vocabularySvc.insertVocabularyEntry(userId, deviceId, vocabulary)
                .enqueue(new Callback<ResponseResources<Map<String, Object>>>() {
            @Override
            public void onResponse(Response<ResponseResources<Map<String, Object>>> response) {
                if (response.isSuccess()) {
                    ResponseResources<Map<String, Object>> resources = response.body();
                    Map<String, Object> content = resources.getContent();
                    Map<String, Object> metadata = resources.getMetadata();
                    String responseCode = (String) metadata.get("responseCode");
                    String responseMessage = (String) metadata.get("responseMessage");

                    if (responseCode != null && responseCode.equals("almostFullSize")) {
                        Toast.makeText(getContext(), responseMessage, Toast.LENGTH_SHORT).show();
                    } else if (responseCode != null && responseCode.equals("exceedMaxSize")) {
                        Toast.makeText(getContext(), getResources().getString(R.string.msg_saved_word, vocabulary.getWord()),
                                Toast.LENGTH_SHORT).show();
                        mPrevSavedWord = vocabulary.getWord();
                        Toast.makeText(getContext(), responseMessage, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.msg_saved_word, vocabulary.getWord()),
                                Toast.LENGTH_SHORT).show();
                        mPrevSavedWord = vocabulary.getWord();
                    }
                } else {
                    String error = response.code() + " - " + response.message();
                    try {
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + error + ": " + errorBody.string());
                    } catch (IOException e) {
                    }

                    // Keep the entry locally when the server rejects it.
                    mVocabularyManager.addVocabularyEntry(vocabulary);
                    Toast.makeText(getContext(), getResources().getString(R.string.msg_saved_word, vocabulary.getWord()),
                            Toast.LENGTH_SHORT).show();
                    mPrevSavedWord = vocabulary.getWord();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                // Keep the entry locally when the request fails.
                mVocabularyManager.addVocabularyEntry(vocabulary);
                Toast.makeText(getContext(), getResources().getString(R.string.msg_saved_word, vocabulary.getWord()),
                        Toast.LENGTH_SHORT).show();
                mPrevSavedWord = vocabulary.getWord();
            }
        });
    }


    /**
     * @return the URL unchanged.
     */
    private String normalizeUrl(String url) {
        return url;
    }
}
