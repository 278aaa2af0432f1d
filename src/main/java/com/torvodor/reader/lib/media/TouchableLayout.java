package com.torvodor.reader.lib.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports every touch on it or its children to its OnTouchListener, e.g. so
 * the video controller can show itself again.
 */
public class TouchableLayout extends RelativeLayout {

    private OnTouchListener mTouchListener;

    public TouchableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The listener only watches: it sees touches the children consume and cannot stop them.
        if (mTouchListener != null) {
            mTouchListener.onRootViewTouched(event);
        }
        return super.dispatchTouchEvent(event);
    }

    public void setOnTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }

    public interface OnTouchListener {
        void onRootViewTouched(MotionEvent event);
    }
}
