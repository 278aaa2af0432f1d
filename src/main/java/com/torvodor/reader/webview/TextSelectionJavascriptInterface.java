/*
 * Forwards each selection event from page script to a listener, unchanged. The listener is held
 * only weakly, so this bridge does not keep it alive. Once it has been collected, every call
 * returns without effect.
 */
package com.torvodor.reader.webview;

import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

/**
 * Bridge the page's selection script (js/android.selection.js) calls as window.TextSelection. Each
 * call is handed to the listener, the SmartWebView, on the WebView's JavaScript thread.
 */
public class TextSelectionJavascriptInterface {
    private final String mInterfaceName = "TextSelection";
    /**
     * Weak so that the script-side object registered with the WebView does not pin the listener in
     * memory.
     */
    private WeakReference<TextSelectionJavascriptInterfaceListener> mListenerRef;

    public TextSelectionJavascriptInterface(TextSelectionJavascriptInterfaceListener listener) {
        mListenerRef = new WeakReference<TextSelectionJavascriptInterfaceListener>(listener);
    }

    @JavascriptInterface
    public String getInterfaceName() {
        return mInterfaceName;
    }

    @JavascriptInterface
    public void tsjiStartSelectionMode() {
        // Returns quietly when the listener is gone, so page script sees no error after it has
        // been collected.
        if (mListenerRef.get() == null) return;
        mListenerRef.get().tsjiStartSelectionMode();
    }

    @JavascriptInterface
    public void tsjiEndSelectionMode() {
        if (mListenerRef.get() == null) return;
        mListenerRef.get().tsjiEndSelectionMode();
    }

    /**
     * All five values are passed on as the strings the script built; parsing them is left to the
     * listener.
     */
    @JavascriptInterface
    public void tsjiSelectionChanged(String range, String text, String linguisticContext,
            String selectionBounds, String menuBounds) {
        if (mListenerRef.get() == null) return;
        mListenerRef.get().tsjiSelectionChanged(range, text, linguisticContext, selectionBounds, menuBounds);
    }

    /**
     * A JavaScript number from the page arrives here converted to float.
     */
    @JavascriptInterface
    public void tsjiSetContentWidth(float contentWidth) {
        if (mListenerRef.get() == null) return;
        mListenerRef.get().tsjiSetContentWidth(contentWidth);
    }

    @JavascriptInterface
    public void tsjiJSError(String message) {
        if (mListenerRef.get() == null) return;
        mListenerRef.get().tsjiJSError(message);
    }
}
