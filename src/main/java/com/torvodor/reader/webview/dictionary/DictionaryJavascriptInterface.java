/*
 * Lets script in a page call back into a DictionarySearchView. Methods marked @JavascriptInterface
 * are callable from script. processHtml hands a page's URL and markup to the view, tagged "html",
 * while processWebDatabase only logs what it gets.
 */
package com.torvodor.reader.webview.dictionary;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torvodor.reader.view.DictionarySearchView;

import java.lang.ref.WeakReference;

public class DictionaryJavascriptInterface {
    private static final String TAG = "DictionaryJavascriptInterface";
    private final String mInterfaceName = "AndroidDic";
    /**
     * Held weakly, so this bridge does not keep the view reachable on its own.
     */
    private WeakReference<DictionarySearchView> mViewRef;

    public DictionaryJavascriptInterface(DictionarySearchView view) {
        this.mViewRef = new WeakReference<DictionarySearchView>(view);
    }

    @JavascriptInterface
    public String getInterfaceName () {
        return mInterfaceName;
    }

    @JavascriptInterface
    public void processHtml(String url, String html) {
        // Concatenating with "" turns a null html into the text "null".
        String result = "" + html;

        Log.d(TAG, "*** processHtml::: " + url);

        mViewRef.get().onPageLoaded(url, "html", result);
    }

    @JavascriptInterface
    public void processWebDatabase(String url, String databaseInfo) {
        String result = "" + databaseInfo;
        Log.d(TAG, "*** processWebDatabase::: " + result);
    }
}
