/*
 * Filters the SmartWebView's navigation and relays page events to a weakly held callback object.
 * URLs that URLUtil rejects are always blocked: store and messaging schemes get a toast, and
 * others with a host open in an external app. Media URLs are handed to external players, and the
 * rest load in the view and are reported to the callbacks. Each page finish re-injects the
 * selection scripts and reader CSS, and scale changes are forwarded to the view.
 * setCallbackContainer must have been called, and the container must still be reachable, before
 * any page event arrives.
 */
package com.torvodor.reader.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torvodor.reader.R;

import java.lang.ref.WeakReference;

/**
 * {@link WebViewClient} that can be used with {@link SmartWebView} for
 * handling navigation actions and other events.
 */
public class SmartWebViewClient extends WebViewClient {
	private final static String TAG = "SmartWebViewClient";
	
	public interface WebViewClientCallbacks {
		public void onPageStarted(String url);
		
		public void onPageFinished(String url);
		
		public void shouldOverrideUrlLoading(String url);
	}
	
	/**
	 * Held weakly, so the container must be kept alive elsewhere.
	 */
	private WeakReference<WebViewClientCallbacks> mCallbackRef;
	
	/**
	 * An object that does not implement WebViewClientCallbacks causes a ClassCastException naming
	 * that object.
	 */
	public void setCallbackContainer(Object container) {
		try {
			mCallbackRef = new WeakReference<WebViewClientCallbacks>((WebViewClientCallbacks) container);
		} catch (ClassCastException e) {
			throw new ClassCastException(container.toString()
					+ " must implement WebViewClientCallbacks");
		}
	}
	
	/**
	 * mRedirected is set when shouldOverrideUrlLoading lets a URL load and cleared by
	 * onPageStarted. onPageFinished marks loading finished only while no redirect is pending.
	 */
	boolean mLoadingFinished = true;
	boolean mRedirected = false;
	private float mCurrentScale;
	private String mCurrentUrl;

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d(TAG, "*** shouldOverrideUrlLoading:::url = " + url);
		Uri uri = Uri.parse(url);
		if (uri == null) {
			return true;
		}
		
		// Returning true here stops the WebView from loading the URL in every branch.
		if (!URLUtil.isValidUrl(url)) {
			if (uri.getScheme().equals("market")) {
				Toast.makeText(view.getContext(), R.string.msg_reject_move_store, Toast.LENGTH_SHORT).show();
			} else if (uri.getScheme().equals("sms") || uri.getScheme().equals("mailto") || uri.getScheme().equals("naverapp") || uri.getScheme().equals("linewebtoon")) {
				Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
			} else if (uri.getHost() != null) {
				try {
					Log.d(TAG, "*** uri host == " + uri.getHost());
				    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "*** " + e.getMessage(), e);
					Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
		// Before KitKat, .mp3 links go to an audio player and .mp4, .3gp and .m3u8 links to a
		// video player, all outside the view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (url.endsWith(".mp3")) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "audio/*");
				try {
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "*** " + e.getMessage(), e);
					Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
				}
				return true;
			} else if (url.endsWith(".mp4") || url.endsWith(".3gp") || url.endsWith(".m3u8")) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "video/*");
				try {
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "*** " + e.getMessage(), e);
					Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		}
		// On all versions, .m3u8 streams are handed to an external video player.
		if (url.endsWith(".m3u8")) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "video/*");
			try {
				view.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "*** " + e.getMessage(), e);
				Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		// Every remaining URL loads in the view, and the callbacks hear both page start and the
		// override.
		mRedirected = true;
		mLoadingFinished = false;
		mCallbackRef.get().onPageStarted(url);
		mCallbackRef.get().shouldOverrideUrlLoading(url);
		mCurrentUrl = url;
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		Log.d(TAG, "*** onPageStarted:::url = " + url);
		mLoadingFinished = false;
		mRedirected = false;
		mCallbackRef.get().onPageStarted(url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Log.d(TAG, "*** onPageFinished:::url = " + url);
		// Injection happens on every finish, including pages finished during a redirect chain.
		injectJavascripts(view);
		injectCSS(view);
		if (!mRedirected) {
			mLoadingFinished = true;
		}
		if (mLoadingFinished && !mRedirected) {
			Log.d(TAG, "*** onPageFinishedFinally:::url = " + url);
		}
		mCallbackRef.get().onPageFinished(url);
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		super.onScaleChanged(view, oldScale, newScale);
		// Forwarded so SmartWebView's touch conversion uses the current zoom.
		mCurrentScale = newScale;
		((SmartWebView) view).onScaleChanged(oldScale, newScale);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Loading is stopped before the default error handling runs.
		view.stopLoading();
		super.onReceivedError(view, errorCode, description, failingUrl);

		Log.d(TAG, "*** onReceivedError:::url = " + failingUrl);
	}

	/**
	 * The shared selection scripts are injected first, then the reader script.
	 */
	protected void injectJavascripts(WebView view) {
		((SmartWebView) view).injectJavascriptFiles();
		((SmartWebView) view).injectJavascriptFile("js/reader.js");
	}

	protected void injectCSS(WebView view) {
		((SmartWebView) view).injectCSSFile("css/reader.css");
	}
	
	public String getCurrentUrl() {
		return mCurrentUrl;
	}

}
