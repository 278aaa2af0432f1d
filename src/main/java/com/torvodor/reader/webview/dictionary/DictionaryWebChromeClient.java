/*
 * Passes WebView load progress to a callback object set through setCallbackContainer. That object
 * is held weakly, and the URL argument is always passed as null.
 */
package com.torvodor.reader.webview.dictionary;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class DictionaryWebChromeClient extends WebChromeClient {

    private WeakReference<WebViewChromeClientCallbacks> mCallbackRef;

    public interface WebViewChromeClientCallbacks {
        void onProgressChanged (int newProgress, String Url);
    }

    /**
     * A container that does not implement WebViewChromeClientCallbacks fails the cast and is
     * rethrown with a message naming it.
     */
    public void setCallbackContainer(Object container) {
        try {
            mCallbackRef = new WeakReference<WebViewChromeClientCallbacks>((WebViewChromeClientCallbacks) container);

        } catch (ClassCastException e) {
            throw new ClassCastException(container.toString() + " must implement WebViewChromeClientCallbacks");
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        mCallbackRef.get().onProgressChanged(newProgress, null);
    }

}
