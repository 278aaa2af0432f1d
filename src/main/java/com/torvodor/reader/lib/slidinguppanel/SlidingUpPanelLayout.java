/*
 * Keeps one shared value, mSlideOffset, that both the animation and layout read. smoothSlideTo
 * runs a ValueAnimator whose frames pass through setSlideOffset, which shifts the panel to
 * topForOffset and reports each step. onLayout places the panel from the same offset, so a
 * relayout leaves it where the last frame put it. When an animation ends without being cancelled,
 * dispatchPanelStopped sorts the final offset into collapsed, expanded or anchored.
 */
package com.torvodor.reader.lib.slidinguppanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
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

    /**
     * Each slide lasts this long, whatever its distance.
     */
    private static final int SLIDE_DURATION_MILLIS = 300;

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);
        void onPanelCollapsed(View panel);
        void onPanelExpanded(View panel);
        void onPanelAnchored(View panel);
        void onPanelHidden(View panel);
    }

    private PanelSlideListener mPanelSlideListener;
    private float mSlideOffset;
    /**
     * Kept so a new slide or a detach can cancel the running one.
     */
    private ValueAnimator mSlideAnimator;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    public float getSlideOffset() {
        return mSlideOffset;
    }

    /**
     * Animates the panel from where it is to the given offset (0 to 1). The velocity is not used:
     * every slide takes the same time.
     */
    public void smoothSlideTo(float slideOffset, int velocity) {
        // A running slide stops where it is; its cancelled flag keeps it from reporting a stop.
        if (mSlideAnimator != null) {
            mSlideAnimator.cancel();
        }
        // Starts from the current offset, so an interrupted slide carries on smoothly from where
        // it halted.
        final ValueAnimator animator = ValueAnimator.ofFloat(mSlideOffset, slideOffset);
        animator.setDuration(SLIDE_DURATION_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // One flag per animator, so cancelling one slide does not silence the next.
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator calls onAnimationEnd after onAnimationCancel as well, so only a
                // slide that ran to the end reports its final state.
                if (!mCanceled) {
                    dispatchPanelStopped();
                }
            }
        });
        mSlideAnimator = animator;
        animator.start();
    }

    private void setSlideOffset(float slideOffset) {
        // Stored even without a panel, so a later onLayout still places the panel at this offset.
        mSlideOffset = slideOffset;
        View panel = getPanel();
        if (panel == null) {
            return;
        }
        // Moves by the difference from the current top, e.g. height 1000, no padding, offset 0.5
        // gives top 500; a panel at 1000 moves by -500.
        panel.offsetTopAndBottom(topForOffset(slideOffset) - panel.getTop());
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelSlide(panel, slideOffset);
        }
    }

    private void dispatchPanelStopped() {
        if (mPanelSlideListener == null) {
            return;
        }
        View panel = getPanel();
        // The animation ends on its target value, so smoothSlideTo(0) reports collapsed,
        // smoothSlideTo(1) expanded and smoothSlideTo(0.4) anchored.
        if (mSlideOffset <= 0f) {
            mPanelSlideListener.onPanelCollapsed(panel);
        } else if (mSlideOffset >= 1f) {
            mPanelSlideListener.onPanelExpanded(panel);
        } else {
            mPanelSlideListener.onPanelAnchored(panel);
        }
    }

    private View getPanel() {
        // The second child is the panel; with fewer than two children there is none.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /**
     * e.g. height 1000, top padding 0, bottom padding 100: offset 0 gives 900, the bottom of the
     * content area; 0.5 gives 450; 1 gives 0.
     */
    private int topForOffset(float slideOffset) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return getHeight() - getPaddingBottom() - (int) (slideOffset * height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the given sizes whatever the spec mode, so this layout is always exactly as big as
        // offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Each child that is not GONE is measured to the full area inside the padding, so the
        // panel is as tall as the content.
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
            // The content sits at the top padding; the panel sits wherever the current slide
            // offset puts it.
            int top = child == panel ? topForOffset(mSlideOffset) : getPaddingTop();
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mSlideAnimator != null) {
            // Cancelling sets the animator's flag, so a detach stops the motion without reporting
            // a stop.
            mSlideAnimator.cancel();
        }
    }
}
