package com.torvodor.reader.lib.webkit;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Plays a page's HTML5 video full screen: when the page asks for it, the activity's normal view is
 * hidden and the video view the WebView hands over is shown in the activity's video container;
 * when the video leaves full screen (or back is pressed) the swap is undone.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View mActivityNonVideoView;
    private final ViewGroup mActivityVideoView;
    private final View mLoadingView;
    private final VideoEnabledWebView mWebView;

    private boolean mVideoFullscreen;
    private View mVideoView;
    private CustomViewCallback mVideoViewCallback;
    private ToggledFullscreenCallback mToggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView,
            View loadingView, VideoEnabledWebView webView) {
        mActivityNonVideoView = activityNonVideoView;
        mActivityVideoView = activityVideoView;
        mLoadingView = loadingView;
        mWebView = webView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        mToggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (mVideoFullscreen) {
            callback.onCustomViewHidden();
            return;
        }
        mVideoView = view;
        mVideoViewCallback = callback;
        mVideoFullscreen = true;

        mActivityNonVideoView.setVisibility(View.INVISIBLE);
        mActivityVideoView.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mActivityVideoView.setVisibility(View.VISIBLE);

        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    /**
     * The WebView's own exit from full screen: the views are swapped back.
     */
    @Override
    public void onHideCustomView() {
        if (!mVideoFullscreen) {
            return;
        }
        mVideoFullscreen = false;

        mActivityVideoView.setVisibility(View.INVISIBLE);
        mActivityVideoView.removeView(mVideoView);
        mActivityNonVideoView.setVisibility(View.VISIBLE);
        mWebView.requestFocus();
        mVideoView = null;
        mVideoViewCallback = null;

        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        mLoadingView.setVisibility(View.VISIBLE);
        return mLoadingView;
    }

    /**
     * Leaves full screen if a video is in it. Returns true if it did, so the back press is used
     * up.
     */
    public boolean onBackPressed() {
        if (!mVideoFullscreen) {
            return false;
        }
        CustomViewCallback callback = mVideoViewCallback;
        onHideCustomView();
        // Tells the WebView that its video view is gone.
        callback.onCustomViewHidden();
        return true;
    }
}
