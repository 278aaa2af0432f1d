/*
 * Hosts a SmartWebView inside an inflated layout, together with a progress bar and a subtitle
 * TextView that shows either translation or help text, and receives what the web view reports.
 * setupView builds the view tree and attaches a chrome client, a view client and a JavaScript
 * bridge to the web view. This object receives their progress, title, page-start, scroll and
 * selection callbacks. Selected text goes to the owner registered through setCallbackContainer,
 * which is held only weakly. The owner forwards onResume, onPause and onDestroy; onDestroy
 * destroys the web view and nulls the view fields, so methods that touch them need a live view.
 */
package com.torvodor.reader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvodor.reader.R;
import com.torvodor.reader.webview.SmartJavascriptInterface;
import com.torvodor.reader.webview.SmartWebChromeClient;
import com.torvodor.reader.webview.SmartWebView;
import com.torvodor.reader.webview.SmartWebViewClient;

import java.lang.ref.WeakReference;

public class TranscriptWebView extends RelativeLayout implements SmartWebViewClient.WebViewClientCallbacks, 
                                                                 SmartWebChromeClient.WebViewChromeClientCallbacks,
                                                                 SmartWebView.OnScrollCallbacks,
                                                                 SmartWebView.OnSelectionChangedCallback {
	private final static String TAG = TranscriptWebView.class.getSimpleName();

    public interface TranscriptWebViewCallbacks {
        public void onWebViewSelectionClick(String text, String linguisticContext);
    }
    
    /**
     * Held weakly so this view does not keep its owner alive; onSelectionChanged dereferences it,
     * so it must be set before any selection arrives.
     */
    private WeakReference<TranscriptWebViewCallbacks> mCallbackRef;

    protected RelativeLayout mLayoutWebViewContainer;
    protected SmartWebView mWebView;
    protected SmartWebChromeClient mWebChromeClient;
    protected ProgressBar mProgressBar;
    private TextView mTextViewSubtitle;

    protected String mCurrentUrl;
    protected String mNormalizedUrl;
    
    protected int mProgressState;
    protected String mProgressMsg;

    protected String mTitle;

    /**
     * Stays -1 until the first scroll report.
     */
    protected int mScrollY=-1;
    /**
     * Scrollable distance, content height minus view height, set once after the first global
     * layout; stays 0 before that.
     */
    protected int mMaxScrollY;
    /**
     * Set once a scroll reaches a positive ratio of mMaxScrollY and cleared only by a cancelled
     * gesture.
     */
    protected boolean mScrollChanged=false;
    
    protected String mPageLanguage="en";
    
    private boolean mTranslationVisible;
    private boolean mTranscriptVisible;

    private String mParentScreenName;
    
    public TranscriptWebView(Context context) {
        super(context);
        setupView();
    }

    public TranscriptWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 is the first attribute of the TranscriptWebView styleable; it stays null when
        // the view is built from code, and the finally block recycles the array even if reading
        // throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TranscriptWebView, 0, 0);
        try {
            mParentScreenName = a.getString(0);
        }finally {
            a.recycle();
        }        

        setupView();
    }
    
    
    /**
     * Casts the object to TranscriptWebViewCallbacks and rethrows a ClassCastException naming the
     * object when it does not implement the interface.
     */
    public void setCallbackContainer(Object object) {
        try {
            mCallbackRef = new WeakReference<TranscriptWebViewCallbacks>((TranscriptWebViewCallbacks) object);
        }
        catch (ClassCastException e) {
            throw new ClassCastException(object.toString() + " must implement TranscriptWebViewCallbacks");
        }
    }    

    private void setupView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_transcript_webview, this, true);
        // This process-wide WebView setting has to be made before any WebView is created, which is
        // why it runs before the SmartWebView is constructed below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        mTextViewSubtitle = (TextView) view.findViewById(R.id.textViewSubtitle);                

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarWebView);
        // Kept above the container so it stays visible over the page; it stays hidden until
        // onProgressChanged reports 0.
        mProgressBar.bringToFront();
        mProgressBar.setVisibility(View.GONE);

        mLayoutWebViewContainer = (RelativeLayout) view.findViewById(R.id.layoutWebViewContainer);
        mWebView = new SmartWebView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mLayoutWebViewContainer.addView(mWebView, params);

        // The clients are attached after the web view is in the hierarchy; the chrome client
        // receives the nonVideoLayout and videoLayout views from the same inflated layout.
        setupWebView(view, mWebView);
        mWebView.setOnScrollCallbacks(this);
        mWebView.setOnSelectionChangedCallback(this);
        
        // The listener removes itself after the first layout pass, once it has recorded the
        // initial scroll position and mMaxScrollY.
        ViewTreeObserver vto = mWebView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(mGlobalLayoutListener);
    }    
    
    public void setPageLanguage(String pageLanguage) {
        this.mPageLanguage = pageLanguage;
    }
    
    /**
     * Records the URL and loads it; on KitKat and later, a URL containing the given host turns on
     * text autosizing, and that setting stays on the shared WebSettings for every later load.
     */
    public void loadUrl(String url) {
        mCurrentUrl = url;
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)){
            if(url != null && url.indexOf("transcripts.cnn.com") >= 0) {
                mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            }
        }
        
        mWebView.loadUrl(url);
    }
    
    @SuppressWarnings("deprecation")
    private void setupWebView(View view, SmartWebView locWebView) {
        View nonVideoLayout = view.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) view.findViewById(R.id.videoLayout);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so it is not attached here; the chrome client takes it.
        View loadingView = inflater.inflate(R.layout.view_loading_video, null);

        mWebChromeClient = new SmartWebChromeClient(nonVideoLayout, videoLayout, loadingView, locWebView);
        mWebChromeClient.setCallbackContainer(this);
        locWebView.setWebChromeClient(mWebChromeClient);

        SmartWebViewClient smartWebViewClient = new SmartWebViewClient();
        smartWebViewClient.setCallbackContainer(this);

        locWebView.setWebViewClient(smartWebViewClient);
        
        SmartJavascriptInterface smartJavascriptInterface = new SmartJavascriptInterface();
        // Page scripts reach the bridge under the name returned by getInterfaceName.
        locWebView.addJavascriptInterface(smartJavascriptInterface, smartJavascriptInterface.getInterfaceName());
    }

	
    public void onResume() {
    	Log.d(TAG, "*** onResume");

    	// resumeTimers and pauseTimers act on JavaScript timers of all WebViews in the process,
    	// not only this one.
    	mWebView.resumeTimers();
        mWebView.onResume();
    }

    public void onPause() {
    	Log.d(TAG, "*** onPause");

    	mWebView.pauseTimers();
        mWebView.onPause(); 
    }

    public void onDestroy() {
    	Log.d(TAG, "*** onDestroy");
    	
        releaseMemory();
    }
    
    /**
     * Removes the layout listener in case it never fired, detaches the clients, then destroys the
     * web view last. Exceptions during teardown are logged rather than thrown, so the fields below
     * are still cleared.
     */
    private void releaseMemory() {
        if (mWebView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                mWebView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
            } else {
                mWebView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
            }
            
            try {
                mWebView.stopLoading();
                mWebView.setTag(null);
                mWebView.clearHistory();
                mWebView.setWebChromeClient(null);
                mWebView.setWebViewClient(null);
                mWebView.removeAllViews();
                mWebView.destroy();
            }catch(Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        
        if (mLayoutWebViewContainer != null) {
            mLayoutWebViewContainer.removeAllViews();
        }

        if(mWebChromeClient != null) {
            mWebChromeClient.setOnToggledFullscreen(null);
        }

        mLayoutWebViewContainer = null;
        mProgressBar = null;
        mWebView = null;
        mWebChromeClient = null;        
    }


    public void onPageStarted(String url) {
        // For the data:text/html,chromewebdata URL, initialize is skipped and mCurrentUrl and
        // mNormalizedUrl keep the previous page; in both cases progress 0 with the loading message
        // shows the bar.
        if (!url.equalsIgnoreCase("data:text/html,chromewebdata")) {
            initialize(url);
        }

        onProgressChanged(0, getContext().getString(R.string.msg_loading));
    }
    
    public void shouldOverrideUrlLoading(String url) {
        Log.d(TAG, "**** shouldOverrideUrlLoading: " + url);
    }
    
    /**
     * Progress 0 shows the bar and raises it over the page, and 100 hides it; values in between
     * only move it. The chrome client calls this with a null message.
     */
    public void onProgressChanged(int progress, String progressMsg) {
        mProgressState = progress;
        mProgressMsg = progressMsg;

        mProgressBar.setProgress(mProgressState);
        if(mProgressState == 0) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.bringToFront();
        }

        if(mProgressState == 100) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public void onReceivedTitle(String title) {
    	Log.d(TAG, "*** onReceivedTitle = " + title);

        mTitle = title;
    }

    
    public void onPageFinished(String url) {
    }
    
    /**
     * Because normalizeUrl returns its input, loading "A.html" after "a.html" keeps the stored
     * "a.html", since the comparison ignores case.
     */
    public void initialize(String url) {
        mCurrentUrl = url;

        String normalizedUrl = normalizeUrl(url);
        if (mNormalizedUrl == null || !mNormalizedUrl.equalsIgnoreCase(normalizedUrl)) {
            mNormalizedUrl = normalizedUrl;
        }
    }    
    
    /**
     * Prefers the title from the chrome client unless it is null or blank; "  " falls back to the
     * web view's own title.
     */
    protected String getPageTitle() {
        String title = null;
        if (mTitle != null && !mTitle.trim().equals("")) {
            title = mTitle;
        }else {
            title = mWebView.getTitle();
        }

        return title;
    }    
    
    protected String getUrl() {
        return mWebView.getUrl();
    }    
    
    
    /**
     * Runs once, on the first layout, because it removes itself. onScrollChanged runs before
     * mMaxScrollY is computed, so that call divides by 0: with scrollY 0 this gives NaN, which is
     * not greater than 0, and the flag stays false.
     */
    ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                mWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                mWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            onScrollChanged(mWebView.getScrollY());                
            // A 3000 px content range in a 1000 px tall view gives 2000.
            mMaxScrollY = mWebView.computeVerticalScrollRange() - mWebView.getHeight();
        }
    };    
    
    
    public void onScrollChanged(int scrollY) {
        // Float division means a zero maximum does not throw. For example, 500/2000 = 0.25 is
        // positive and sets the flag.
        if((float)scrollY/(float)mMaxScrollY > 0)mScrollChanged = true; 

        mScrollY = scrollY;
    }
    
    /**
     * Y of the last move event in the current gesture, and -1 when no gesture is being tracked.
     */
    protected float mCurScrollY=-1;
    public void onScrollMoveMotionEvent(float y){
        final float dif_y = mCurScrollY - y;
        // An upward drag of more than 5 between two move events hides the help message; 300 then
        // 290 gives dif_y 10. After a reset only Y is recorded, because mCurScrollY is -1.
        if(mCurScrollY > 0 && dif_y > 5 && mHelpMessageVisible){
            hideHelpMessage();
        }
        
        mCurScrollY = y;
    }

    public void onScrollUpMotionEvent(float y) {
        // Resets tracking so the next gesture starts fresh.
        mCurScrollY = -1;
    }
    
    @Override
    public void onScrollDownMotionEvent(float y) {
        
    }
    


    public void onScrollCancelMotionEvent(float y) {
        // An up event leaves mScrollChanged set; only a cancel clears it.
        mScrollChanged = false;
    }    
    
    public void setSelectionMode(int searchOption) {
        // mode 3 selects whole sentences, any other mode single words
        if(searchOption == DictionarySearchView.SENTENCE_SEARCH){
                mWebView.setSelectionMode("sentence");
        }else{
            mWebView.setSelectionMode("word");
        }        
    }
    
    public void onSelectionChanged(String selectedText, String linguisticContext) {
    	Log.d(TAG, "*** onSelectionChanged:::text = " + selectedText);    	        
        mCallbackRef.get().onWebViewSelectionClick(selectedText, linguisticContext);
    }

    public void setAsyncTranslationVisible(boolean visible) {
        // Shows the subtitle only when both visible and mTranslationVisible are true, and then
        // marks the help message as gone so an upward drag will not hide the translation; every
        // other case hides it.
        if(visible && mTranslationVisible) {
            mTextViewSubtitle.setVisibility(View.VISIBLE);
            mHelpMessageVisible = false;
        }else {
            mTextViewSubtitle.setVisibility(View.GONE);
        }
    }    
    
    public void setTranscriptVisible(boolean visible) {
        if(visible) {
            mWebView.setVisibility(View.VISIBLE);
        }else {
            // GONE removes the web view from layout, not just from sight.
            mWebView.setVisibility(View.GONE);
        }
    }    
    
    
    public void showHelpMessage(String message){
        mTextViewSubtitle.setVisibility(View.VISIBLE);
        // Parses the message as HTML into styled text; the flag set below lets an upward drag hide
        // it.
        mTextViewSubtitle.setText(Html.fromHtml(message));
        mHelpMessageVisible = true;
    }    
    
    private boolean mHelpMessageVisible;
    private void hideHelpMessage(){
        mTextViewSubtitle.setVisibility(View.GONE);
        mHelpMessageVisible = false;
    }

    /**
     * Returns the URL unchanged.
     */
    private String normalizeUrl(String urlStr) {
        return urlStr;
    }    
}
