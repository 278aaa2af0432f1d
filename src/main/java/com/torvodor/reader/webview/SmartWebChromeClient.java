/*
 * Extends the video-capable chrome client so that load progress and page titles reach a weakly
 * held owner. It also answers new-window requests with a fresh WebView and shows JavaScript alerts
 * as dialogs. The owner must be set through setCallbackContainer before loading starts, because
 * progress and title callbacks dereference it. Helper methods inject script and style files into a
 * SmartWebView.
 */
package com.torvodor.reader.webview;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.torvodor.reader.lib.webkit.VideoEnabledWebChromeClient;
import com.torvodor.reader.lib.webkit.VideoEnabledWebView;

import java.lang.ref.WeakReference;

public class SmartWebChromeClient extends VideoEnabledWebChromeClient {
    private static final String TAG = "SmartWebChromeClient";

    public interface WebViewChromeClientCallbacks {
        public void onProgressChanged(int progress, String progressMsg);
        public void onReceivedTitle(String title);
    }
    
    private WeakReference<WebViewChromeClientCallbacks> mCallbackRef;

    /**
     * Casts to WebViewChromeClientCallbacks and rethrows a ClassCastException naming the object
     * when it does not implement it.
     */
    public void setCallbackContainer(Object object) {
        try {
            mCallbackRef = new WeakReference<WebViewChromeClientCallbacks>((WebViewChromeClientCallbacks) object);
        }
        catch (ClassCastException e) {
            throw new ClassCastException(object.toString() + " must implement WebViewChromeClientCallbacks");
        }
    }    
    
    public SmartWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
        super(activityNonVideoView, activityVideoView, loadingView, webView);
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // WebView reports progress from 0 to 100; no message is passed on.
        mCallbackRef.get().onProgressChanged(progress, null);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // The new WebView is returned through the transport in the message, and sendToTarget
        // completes the request. Returning true reports that a window was created, though the view
        // is not added to any layout here.
        WebView newWebView = new WebView(view.getContext());
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }
    
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The dialog cannot be cancelled, so the page stays blocked until OK calls
        // result.confirm(); returning true tells WebView the alert is handled here.
        new AlertDialog.Builder(view.getContext())
            .setTitle("Alert")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();                                    
                }
            })
            .setCancelable(false)
            .create()
            .show();
        return true;
    }    

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);

        mCallbackRef.get().onReceivedTitle(title);
    }
    
    
    protected void injectJavascripts(WebView webView) {
        // The cast means only a SmartWebView may be passed; the general files are injected before
        // js/reader.js.
        SmartWebView locWebView = (SmartWebView) webView;
        locWebView.injectJavascriptFiles();
        locWebView.injectJavascriptFile("js/reader.js");                
    }

    protected void injectCSS(WebView webview) {
        // Casts to SmartWebView as well before injecting the stylesheet.
        SmartWebView locWebView = (SmartWebView) webview;
        locWebView.injectCSSFile("css/reader.css");
    }
    
}
