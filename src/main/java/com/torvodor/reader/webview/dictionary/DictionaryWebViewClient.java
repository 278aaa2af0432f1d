/*
 * Controls navigation inside the dictionary WebView. Valid web URLs load in the same view, some
 * app schemes are refused with a toast, and other URIs with a host are handed to an app through an
 * intent. Flags set by shouldOverrideUrlLoading, onPageStarted and onPageFinished decide when a
 * finished load is reported to the weakly held callback, which happens after reader.js is
 * injected.
 */
package com.torvodor.reader.webview.dictionary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torvodor.reader.R;

import java.lang.ref.WeakReference;

public class DictionaryWebViewClient extends WebViewClient {

    private final static String TAG = "DictionaryWebViewClient";
    private WeakReference<WebViewClientCallbacks> mCallbackRef;
    boolean mLoadingFinished = true;
    boolean mRedirected = false;
    /**
     * Set through setOnTouching; while true, finished loads are not reported.
     */
    boolean mTouching;
    String mCurrentUrl;

    public interface WebViewClientCallbacks {
        void shouldOverrideUrlLoading(String Url);
        void onPageStarted(String Url);
        void onPageFinished(String Url);
    }
    public DictionaryWebViewClient() {
    }

    public void setCallbackContainer(Object container) {
        try {
            mCallbackRef = new WeakReference<WebViewClientCallbacks>((WebViewClientCallbacks) container);

        } catch (ClassCastException e) {
            throw new ClassCastException(container.toString() + " must implement WebViewClientCallbacks");
        }
    }

    public void setOnTouching(boolean touching) {
        mTouching = touching;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "*** shouldOverrideUrlLoading:::url = " + url);
        Uri uri = Uri.parse(url);
        // Web URLs load in this same view, and returning true stops the WebView from loading them
        // a second time. Setting mRedirected keeps a finish event that arrives before the new page
        // starts from being reported.
        if (URLUtil.isValidUrl(url)) {
            mRedirected = true;
            mLoadingFinished = false;
            view.loadUrl(url);
            try {
                // A callback that is unset or already collected raises a NullPointerException,
                // which is swallowed here and in the other callback calls.
                mCallbackRef.get().shouldOverrideUrlLoading(url);
            } catch (NullPointerException e) {
            }
            return true;
        }

        if (uri.getScheme().equals("market")) {
            Toast.makeText(view.getContext(), R.string.msg_reject_move_store, Toast.LENGTH_SHORT).show();

        } else if (uri.getScheme().equals("sms") || uri.getScheme().equals("mailto") || uri.getScheme().equals("naverapp") ||
                uri.getScheme().equals("linewebtoon")) {
            Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();

        } else {
            // A URI with no host is consumed and nothing is launched.
            if (uri.getHost() == null) return true;
            try {
                Log.d(TAG, "*** uri host == " + uri.getHost());

                // If the host matches an installed package that has a launch intent, that app
                // opens with the URI as data. Otherwise a plain ACTION_VIEW intent is sent in a
                // new task.
                if (uri.getHost() != null && view.getContext().getPackageManager().getLaunchIntentForPackage(uri.getHost()) != null) {
                    Intent intent = view.getContext().getPackageManager().getLaunchIntentForPackage(uri.getHost());
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    view.getContext().startActivity(intent);

                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                }

            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "*** " + e.getMessage(), e);
                Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
            }
        }

        // Every path returns true, so the WebView never loads a non-web URI itself.
        return true;
    }


    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.d(TAG, "*** onPageStarted:::url = " + url);
        // Each new page start clears both flags, so only this page's finish can report.
        mLoadingFinished = false;
        mRedirected = false;

        try {
            mCallbackRef.get().onPageStarted(url);
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d(TAG, "*** onPageFinished:::url = " + url);

        injectJavascripts(view);

        if(!mRedirected) {
            mLoadingFinished = true;
        }

        // Example: tapping a link sets mRedirected; a finish arriving for the old page reports
        // nothing. Once the new page starts and finishes, mLoadingFinished becomes true and the
        // URL is reported, unless a touch is in progress.
        if(mLoadingFinished && !mRedirected && !mTouching) {
            Log.d(TAG, "*** onPageFinishedFinally:::url = " + url);
            try {
                mCallbackRef.get().onPageFinished(url);
            } catch (NullPointerException e) {
            }
        }

        mCurrentUrl = url;
    }

    protected void injectJavascripts(WebView view) {
        // The cast requires the WebView given to this client to be a DictionaryWebView.
        DictionaryWebView webView = (DictionaryWebView) view;
        webView.injectJavascriptFile("js/reader.js");
    }
}
