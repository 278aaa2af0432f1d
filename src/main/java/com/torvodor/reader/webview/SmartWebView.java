/*
 * A WebView that turns touch gestures into calls to the page's selection script and receives the
 * selection back through a JavaScript bridge. onTouch converts touch pixels into page units using
 * the zoom scale, starts a selection on each press, and tracks movement to tell a scroll from a
 * tap. A tap that is neither a scroll nor a long press asks the page script to select at the
 * touched point. The script answers through the tsji* methods, which store the range, text and
 * pixel bounds and pass non-blank text to a weakly held listener. setup runs from every
 * constructor, and the client calls onScaleChanged to keep mScale current.
 */
package com.torvodor.reader.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvodor.reader.lib.webkit.VideoEnabledWebView;
import com.torvodor.reader.webview.action.QuickAction;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartWebView extends VideoEnabledWebView implements
		TextSelectionJavascriptInterfaceListener, View.OnTouchListener,
		View.OnLongClickListener, QuickAction.OnDismissListener {
	private final static String TAG = "SmartWebView";

	/**
	 * Pixel rectangle of the last reported selection, written only by handleSelection.
	 */
	protected Rect mSelectionBounds = null;
	protected Region mLastSelectedRegion = null;
	/**
	 * Range, text and linguistic context are replaced on each tsjiSelectionChanged call and nulled
	 * by releaseMemory.
	 */
	protected String mSelectedRange = "";
	protected String mSelectedText = "";
	protected String mLinguisticContext = "";
	protected TextSelectionJavascriptInterface mTextSelectionJSInterface = null;
	protected boolean mContextMenuVisible = false;
	/**
	 * Page content width in pixels, converted from the page units passed to tsjiSetContentWidth.
	 */
	protected int mContentWidth = 0;

	/**
	 * Sent as the second argument of the page's longTouch call on a tap.
	 */
	public void setPageLanguage(String pageLanguage) {
		mPageLanguage = pageLanguage;
	}

	@Override
	public void destroy() {
		super.destroy();
		releaseMemory();
	}

	/**
	 * Runs after super.destroy. A static reflected field is cleared with set(null, null); a
	 * failure there is rethrown unchecked.
	 */
	private void releaseMemory() {
		try {
			if (sConfigCallback != null)
				sConfigCallback.set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		mOnSelectionChangedCallbackRef = null;
		// Dropping the weak references means no scroll or selection callback fires after destroy.
		mOnScrollCallbacksRef = null;

		mTextSelectionJSInterface = null;
		mSelectionBounds = null;
		mLastSelectedRegion = null;
		mSelectedRange = null;
		mSelectedText = null;
		mSelectionMode = null;
	}

	private static Field sConfigCallback;

	static {
		// The lookup of a hidden framework field is attempted once per class load. Any failure is
		// swallowed and leaves sConfigCallback null, which releaseMemory then skips.
		try {
			Field field = Class.forName("android.webkit.BrowserFrame")
					.getDeclaredField("sConfigCallback");
			if (field != null) {
				field.setAccessible(true);
			}
			SmartWebView.sConfigCallback = field;
		} catch (Exception e) {
		}
	}

	public interface OnSelectionChangedCallback {
		public void onSelectionChanged(String selectedText,
				String linguisticContext);
	}

	/**
	 * First argument of the page's longTouch call, "word" unless setSelectionMode changes it.
	 */
	private String mSelectionMode = "word";

	public void setSelectionMode(String selectionMode) {
		mSelectionMode = selectionMode;
	}

	private String mPageLanguage = "en";

	public SmartWebView(Context context) {
		super(context);
		setup();
	}

	public SmartWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public SmartWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setup();
	}

	private SmartWebViewClient mWebViewClient;

	public SmartWebViewClient getWebViewClient() {
		return mWebViewClient;
	}

	public interface OnScrollCallbacks {
		public void onScrollChanged(int scrollY);

		public void onScrollDownMotionEvent(float currentY);

		public void onScrollUpMotionEvent(float currentY);

		public void onScrollMoveMotionEvent(float currentY);

		public void onScrollCancelMotionEvent(float currentY);
	}

	/**
	 * Listeners are held weakly, so callers must keep their own strong reference or callbacks
	 * silently stop.
	 */
	private WeakReference<OnSelectionChangedCallback> mOnSelectionChangedCallbackRef;
	private WeakReference<OnScrollCallbacks> mOnScrollCallbacksRef;
	/**
	 * True once the gesture since ACTION_DOWN has moved more than 10 page units on either axis, or
	 * a long click fired.
	 */
	private boolean mScrolling = false;
	private float mScrollDiffY = 0;
	private float mLastTouchY = 0;
	private float mScrollDiffX = 0;
	private float mLastTouchX = 0;
	protected boolean mLongTouched = false;
	/**
	 * Starts as the display density and is replaced by the WebView zoom scale when the client
	 * reports a change.
	 */
	private float mScale = getResources().getDisplayMetrics().density;
	/**
	 * Last horizontal scroll offset in pixels, or 0 when the page is not scrolled right.
	 */
	private int mHorizontalScrollMove;

	public void setOnSelectionChangedCallback(
			OnSelectionChangedCallback callbacks) {
		mOnSelectionChangedCallbackRef = new WeakReference<OnSelectionChangedCallback>(
				callbacks);
	}

	public void setOnScrollCallbacks(OnScrollCallbacks callbacks) {
		mOnScrollCallbacksRef = new WeakReference<OnScrollCallbacks>(callbacks);
	}

	public int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		OnScrollCallbacks scrollCallbacks = mOnScrollCallbacksRef != null ? mOnScrollCallbacksRef.get() : null;
		if (scrollCallbacks != null) {
			scrollCallbacks.onScrollChanged(t);
		}
		if (l > 0) {
			mHorizontalScrollMove = l;
		} else {
			mHorizontalScrollMove = 0;
		}
	}

	// Called from SmartWebViewClient.onScaleChanged to track the current scale
	public void onScaleChanged(float oldScale, float newScale) {
		mScale = newScale;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Context context = getContext().getApplicationContext();
		
		Log.d(TAG, "*** scale(getScale) == " + getScale()
				+ ", getDensityIndependentValue = " 
				+ getDensityIndependentValue(getScale(), context));
		Log.d(TAG, "*** scale == " + mScale
				+ ", getDensityIndependentValue = " 
				+ getDensityIndependentValue(mScale, context));
		
		// The density factors cancel, so this is x / mScale: 300 px at scale 2.0 gives 150 page
		// units.
		float xPoint = getDensityIndependentValue(event.getX(), context) / getDensityIndependentValue(mScale, context);
		float yPoint = getDensityIndependentValue(event.getY(), context) / getDensityIndependentValue(mScale, context);
		float xPointMoved = xPoint;
		// On Lollipop and later, the horizontal scroll is converted the same way and added: 200 px
		// scrolled at scale 2.0 adds 100.
		if (mHorizontalScrollMove > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			xPointMoved = xPoint
					+ (getDensityIndependentValue(mHorizontalScrollMove,
							context) / getDensityIndependentValue(mScale,
									context));
		}

		Log.d(TAG,
				String.format(
						"*** onTouch: event.getX() = %s, event.getY() = %s)",
						event.getX(), event.getY()));
		Log.d(TAG, String
				.format("*** onTouch: xPoint = %s -> xPointMoved = %s, yPoint = %s -> yPointMoved = %s)",
						xPoint, xPointMoved, yPoint, yPoint));
		
		OnScrollCallbacks scrollCallbacks = mOnScrollCallbacksRef != null ? mOnScrollCallbacksRef.get() : null;
		// ACTION_DOWN
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (scrollCallbacks != null) scrollCallbacks.onScrollDownMotionEvent(event.getY());
			mLastTouchX = xPointMoved;
			mLastTouchY = yPoint;
			// Every press starts a page-side selection at the converted point, before a tap or
			// scroll has been decided.
			startSelectionMode(xPointMoved, yPoint);
			if (mLongTouched) {
				mLongTouched = false;
			}
			mScrolling = false;
		} 
		// ACTION_UP
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (scrollCallbacks != null) scrollCallbacks.onScrollUpMotionEvent(event.getY());
			// The tap path runs only if no movement passed the threshold and onLongClick did not
			// fire during this gesture.
			if (mScrolling == false && !mLongTouched) {
				mScrolling = false;
				mLongTouched = false;
				endSelectionMode();
				WebView.HitTestResult hitResult = null;
				try {
					hitResult = getHitTestResult();
				} catch (NoSuchMethodError e) {
					Log.e(TAG, e.getMessage(), e);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
				if (hitResult != null) {
					String extra = hitResult.getExtra();
					Log.i(TAG, "hitResult type = " + hitResult.getType()
							+ ", hitResult extra = " + extra);
					// Links and images skip the selection call; an unknown hit with no script
					// markup in its extra triggers it.
					if ((hitResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE)
							&& ((extra == null) || (!extra.contains("<script")))) {
						// Unknown hit type: not a link or image
						loadUrl("javascript:android.selection.longTouch('"
								+ mSelectionMode + "','" + mPageLanguage
								+ "');");
					}

				} else {
					// A null hit result, including one left by a caught exception, is treated as
					// plain text and triggers selection.
					Log.i(TAG, "hitResult = " + hitResult);
					loadUrl("javascript:android.selection.longTouch('"
							+ mSelectionMode + "','" + mPageLanguage + "');");
				}
			}

			// Accumulators are reset so the next gesture starts from zero.
			mScrollDiffX = 0;
			mScrollDiffY = 0;
			mScrolling = false;
			mLongTouched = false;
		}
		// ACTION_MOVE
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (scrollCallbacks != null) scrollCallbacks.onScrollMoveMotionEvent(event.getY());
			// Movement adds up per axis in page units: Y steps of 4, 4 and 3 give 11, which passes
			// 10 and sets scrolling.
			mScrollDiffX += xPointMoved - mLastTouchX;
			mScrollDiffY += yPoint - mLastTouchY;
			mLastTouchX = xPointMoved;
			mLastTouchY = yPoint;

			// This is recomputed on every move, so moving back toward the start point can clear
			// the flag again.
			mScrolling = Math.abs(mScrollDiffX) > 10
					|| Math.abs(mScrollDiffY) > 10;
			Log.d(TAG, "*** mScrolling = " + mScrolling + ", mScrollDiffX = "
					+ mScrollDiffX + ", mScrollDiffY = " + mScrollDiffY);
		} 
		// ACTION_CANCEL
		else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (scrollCallbacks != null) scrollCallbacks.onScrollCancelMotionEvent(event.getY());
		}

		return false;
	}

	@Override
	public boolean onLongClick(View view) {
		mScrolling = true;
		mLongTouched = true;
		return false;
	}

	protected void setup() {
		// The client is kept in a field so callers can reach it through getWebViewClient.
		mWebViewClient = new SmartWebViewClient();
		setWebViewClient(mWebViewClient);
		setOnLongClickListener(this);
		setOnTouchListener(this);

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			settings.setPluginState(WebSettings.PluginState.ON);
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		}
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportMultipleWindows(true);
		settings.setAppCacheEnabled(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			settings.setAppCacheMaxSize(8 * 1024 * 1024);
		}

		setVerticalScrollbarOverlay(true);
		setHorizontalScrollbarOverlay(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setDisplayZoomControls(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote content debugging is on only when the app is built debuggable.
			setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

		settings.setDatabaseEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setAcceptThirdPartyCookies(this, true);
		}

		// setZoomEnabled(false) also turns off overview mode and wide viewport, so the two
		// settings below must come after it to switch them back on.
		setZoomEnabled(false);
		setInitialScale(1);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		// Page scripts reach the tsji* methods through the name this interface reports.
		mTextSelectionJSInterface = new TextSelectionJavascriptInterface(this);
		addJavascriptInterface(mTextSelectionJSInterface,
				mTextSelectionJSInterface.getInterfaceName());

		mLastSelectedRegion = new Region();
		mLastSelectedRegion.setEmpty();
	}

	/**
	 * Turns the four zoom and viewport settings on or off together.
	 */
	public void setZoomEnabled(boolean enable) {
		getSettings().setLoadWithOverviewMode(enable);
		getSettings().setUseWideViewPort(enable);
		getSettings().setSupportZoom(enable);
		getSettings().setBuiltInZoomControls(enable);
	}

	/**
	 * Each asset is appended to the page head as its own script element, in this order.
	 */
	public void injectJavascriptFiles() {
		injectJavascriptFile("js/rangy-1.2.1/rangy-core.js");
		injectJavascriptFile("js/rangy-1.2.1/rangy-serializer.js");
		injectJavascriptFile("js/hilitor-utf8.js");
		injectJavascriptFile("js/android.selection.js");
		injectJavascriptFile("js/jpntext.js");
	}

	public void startSelectionMode(float x, float y) {
		// Locale.US keeps '.' as the decimal mark; a locale using ',' would split each number into
		// two JavaScript arguments.
		loadUrl(String.format(Locale.US,
				"javascript:android.selection.startTouch(%f, %f);", x, y));
	}

	public void endSelectionMode() {
		loadUrl("javascript:android.selection.clearSelection();");
	}

	public void onDismiss() {
		mContextMenuVisible = false;
	}

	public void tsjiJSError(String error) {
		Log.e(TAG, "JSError: " + error);
	}

	/**
	 * Starting a selection from the page side needs no Java action.
	 */
	public void tsjiStartSelectionMode() {
	}

	public void tsjiEndSelectionMode() {
		endSelectionMode();
	}

	public void tsjiSelectionChanged(String range, String word,
			String linguisticContext, String selectionBounds,
			String contextMenuBounds) {
		handleSelection(range, word, selectionBounds);
		getContextMenuBounds(contextMenuBounds);
		mLinguisticContext = linguisticContext;
		Log.d(TAG, "***word: " + word + ", linguisticContext: " + linguisticContext);
		OnSelectionChangedCallback selectionCallback = mOnSelectionChangedCallbackRef != null ? mOnSelectionChangedCallbackRef.get() : null;
		// The listener is called only when the stored text has a non-whitespace character.
		if (selectionCallback != null && mSelectedText != null && !mSelectedText.trim().equals("")) {
			selectionCallback.onSelectionChanged(mSelectedText, mLinguisticContext);
		}
	}

	public void tsjiSetContentWidth(float contentWidth) {
		mContentWidth = (int) getDensityDependentValue(contentWidth,
				getContext().getApplicationContext());
	}

	/**
	 * Each edge is multiplied by density and then by mScale / density, so the net result is value
	 * × mScale: left 50 at scale 1.5 gives 75 px. A JSON error leaves the previous selection state
	 * unchanged.
	 */
	protected void handleSelection(String range, String word, String bounds) {
		try {
			JSONObject jsonObject = new JSONObject(bounds);
			float scale = getDensityIndependentValue(mScale,
					getContext().getApplicationContext());
			Rect selection = new Rect();
			selection.left = (int) (getDensityDependentValue(
					jsonObject.getInt("left"), getContext()) * scale);
			selection.top = (int) (getDensityDependentValue(
					jsonObject.getInt("top"), getContext()) * scale);
			selection.right = (int) (getDensityDependentValue(
					jsonObject.getInt("right"), getContext()) * scale);
			selection.bottom = (int) (getDensityDependentValue(
					jsonObject.getInt("bottom"), getContext()) * scale);
			
			mSelectionBounds = selection;
			mSelectedRange = range;
			mSelectedText = word;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same conversion as handleSelection, but with 25 page units of padding above and below. Top
	 * 100 and bottom 120 at scale 2.0 give 150 and 290. Returns null if the JSON cannot be parsed.
	 */
	protected Rect getContextMenuBounds(String bounds) {
		try {
			JSONObject jsonObject = new JSONObject(bounds);
			float scale = getDensityIndependentValue(mScale,
					getContext().getApplicationContext());
			Rect selection = new Rect();
			selection.left = (int) (getDensityDependentValue(
					jsonObject.getInt("left"), getContext()) * scale);
			selection.top = (int) (getDensityDependentValue(
					jsonObject.getInt("top") - 25, getContext()) * scale);
			selection.right = (int) (getDensityDependentValue(
					jsonObject.getInt("right"), getContext()) * scale);
			selection.bottom = (int) (getDensityDependentValue(
					jsonObject.getInt("bottom") + 25, getContext()) * scale);
			
			return selection;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public float getDensityDependentValue(float val, Context ctx) {
		Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Density is densityDpi / 160, so at 480 dpi it is 3 and 10 dp becomes 30 px.
		float density = (metrics.densityDpi / 160F);
		return val * density; // dp to px
	}

	/**
	 * Inverse of getDensityDependentValue: at 480 dpi, 30 px becomes 10.
	 */
	public float getDensityIndependentValue(float val, Context ctx) {
		Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		float density = (metrics.densityDpi / 160F);
		return val / density; // px to dp
	}

	public void injectCSSFile(String filepath) {
		try {
			InputStream inputStream = getContext().getApplicationContext().getAssets()
					.open(filepath);
			// The buffer is sized from available() and filled with a single read.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			// Base64 without line wraps keeps quotes and newlines in the file from breaking the
			// single-quoted JavaScript string.
			String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
			loadJavascript("(function() {"
					+ "var parent = document.getElementsByTagName('head').item(0);"
					+ "var style = document.createElement('style');"
					+ "style.type = 'text/css';"
					// The browser BASE64-decodes the string into the style
					+ "style.innerHTML = window.atob('" + encoded + "');"
					+ "parent.appendChild(style)" + "})()");
		} catch (IOException e) {
			// If the asset cannot be read, nothing is injected and the error is only printed.
			e.printStackTrace();
		}
	}

	public void injectJavascriptFile(String filepath) {
		try {
			InputStream inputStream = getContext().getApplicationContext().getAssets()
					.open(filepath);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			// The same encoding as injectCSSFile, here wrapping the script text.
			String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
			loadJavascript("(function() {"
					+ "var parent = document.getElementsByTagName('head').item(0);"
					+ "var script = document.createElement('script');"
					+ "script.type = 'text/javascript';"
					// The browser BASE64-decodes the string into the script
					+ "script.innerHTML = window.atob('" + encoded + "');"
					+ "parent.appendChild(script)" + "})()");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void loadJavascript(String javascript) {
		// KitKat and later run the code with evaluateJavascript and ignore the result. Earlier
		// versions load it as a javascript: URL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			evaluateJavascript(javascript, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
				}
			});
		} else {
			loadUrl("javascript:" + javascript);
		}
	}
}
