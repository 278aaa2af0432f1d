package com.torvodor.reader.webview.dictionary;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

/**
 * WebView showing a dictionary site's page, into which the app's scripts are injected from the
 * assets once the page has loaded.
 */
public class DictionaryWebView extends WebView {

    public DictionaryWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the asset file to the page's head as a script element. The file is sent BASE64-encoded,
     * so its quotes and line breaks need no escaping.
     */
    public void injectJavascriptFile(String filepath) {
        try {
            InputStream inputStream = getContext().getApplicationContext().getAssets().open(filepath);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            String javascript = "(function() {"
                    + "var parent = document.getElementsByTagName('head').item(0);"
                    + "var script = document.createElement('script');"
                    + "script.type = 'text/javascript';"
                    + "script.innerHTML = window.atob('" + encoded + "');"
                    + "parent.appendChild(script)" + "})()";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                evaluateJavascript(javascript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            } else {
                loadUrl("javascript:" + javascript);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
