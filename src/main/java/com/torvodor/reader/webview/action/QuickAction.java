package com.torvodor.reader.webview.action;

/**
 * The quick-action menu shown over a selection in the web view; only its dismiss callback is used.
 */
public class QuickAction {

    public interface OnDismissListener {
        void onDismiss();
    }
}
