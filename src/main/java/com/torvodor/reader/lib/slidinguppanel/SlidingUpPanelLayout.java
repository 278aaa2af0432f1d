package com.torvodor.reader.lib.slidinguppanel;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds two children: the content, filling the layout, and the panel, drawn over the content and
 * as tall as the layout. The slide offset says how much of the panel shows above the bottom edge:
 * 0 is collapsed (the panel is hidden below the bottom), 1 fully expanded, anything between
 * anchored. The panel moves only through smoothSlideTo; the listener hears each step and, once
 * the panel stops, whether it ended collapsed, expanded or anchored.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);
        void onPanelCollapsed(View panel);
        void onPanelExpanded(View panel);
        void onPanelAnchored(View panel);
        void onPanelHidden(View panel);
    }

    private final ViewDragHelper mDragHelper;
    private PanelSlideListener mPanelSlideListener;
    private float mSlideOffset;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, new DragHelperCallback());
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    public float getSlideOffset() {
        return mSlideOffset;
    }

    /**
     * Animates the panel to the given offset (0 to 1). The velocity is not used: the panel moves at
     * the drag helper's settling speed.
     */
    public void smoothSlideTo(float slideOffset, int velocity) {
        View panel = getPanel();
        if (panel == null) {
            return;
        }
        if (mDragHelper.smoothSlideViewTo(panel, panel.getLeft(), topForOffset(slideOffset))) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int topForOffset(float slideOffset) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return getHeight() - getPaddingBottom() - (int) (slideOffset * height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int childWidthSpec = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View panel = getPanel();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int top = child == panel ? topForOffset(mSlideOffset) : getPaddingTop();
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDragHelper.abort();
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // No dragging by touch; only smoothSlideTo moves the panel.
            return false;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getHeight() - getPaddingTop() - getPaddingBottom();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            mSlideOffset = height > 0 ? (float) (getHeight() - getPaddingBottom() - top) / height : 0f;
            if (mPanelSlideListener != null) {
                mPanelSlideListener.onPanelSlide(changedView, mSlideOffset);
            }
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state != ViewDragHelper.STATE_IDLE || mPanelSlideListener == null) {
                return;
            }
            View panel = getPanel();
            if (mSlideOffset <= 0f) {
                mPanelSlideListener.onPanelCollapsed(panel);
            } else if (mSlideOffset >= 1f) {
                mPanelSlideListener.onPanelExpanded(panel);
            } else {
                mPanelSlideListener.onPanelAnchored(panel);
            }
        }
    }
}
