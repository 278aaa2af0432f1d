/*
 * Bridge object that page JavaScript reaches under the name "Android"; findWords passes the page
 * URL and body HTML to a weakly held listener. WebView runs these calls on its own bridge thread,
 * not the UI thread.
 */
package com.torvodor.reader.webview;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

public class SmartJavascriptInterface {
	private static final String TAG = "SmartJavascriptInterface";
    private final String mInterfaceName = "Android";
    private WeakReference<SmartJavascriptInterfaceListener> mListenerRef;
    
    public SmartJavascriptInterface(){
        
    }
    
    public SmartJavascriptInterface(SmartJavascriptInterfaceListener listener){
        mListenerRef = new WeakReference<SmartJavascriptInterfaceListener>(listener);
    }

    @JavascriptInterface
    public String getInterfaceName(){
        return mInterfaceName;
    }
    
    @JavascriptInterface
    public void findWords(String baseUrl, String bodyHtml) {
        // a null bodyHtml becomes the string "null" instead of null
        String numStr = "" + bodyHtml;
        
        Log.d(TAG, "*** findWords:::start.............");

        // If there is no listener, or it has been collected, the call is dropped.
        if(mListenerRef == null || mListenerRef.get() == null) return;
        
        mListenerRef.get().sjiFindWords(baseUrl, numStr);
    }
}
