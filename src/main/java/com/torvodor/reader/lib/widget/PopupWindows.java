package com.torvodor.reader.lib.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Base of the app's drop-down popups: owns the PopupWindow and its content view, and closes the
 * popup, through the subclass's dismiss(), on a touch outside it. Subclasses call preShow(), then
 * size and show mWindow.
 */
public class PopupWindows {

    protected Context mContext;
    protected PopupWindow mWindow;

    public PopupWindows(Context context) {
        mContext = context;
        mWindow = new PopupWindow(context);

        mWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    public void setContentView(View root) {
        mWindow.setContentView(root);
    }

    /**
     * Readies the window before it is shown: a transparent background (without one the window
     * gets no outside touches) and touches outside it passed to the interceptor.
     */
    protected void preShow() {
        mWindow.setBackgroundDrawable(new ColorDrawable(0));
        mWindow.setTouchable(true);
        mWindow.setOutsideTouchable(true);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
