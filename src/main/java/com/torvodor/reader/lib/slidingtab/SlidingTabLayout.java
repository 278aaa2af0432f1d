/*
 * Binds a tab row to a ViewPager. setViewPager registers one InternalViewPagerListener on the
 * pager and builds one tab view per adapter page into TabStrip, so a child index in the strip is
 * the page position. Each pager event then moves the strip's bar through onViewPagerPageChanged,
 * scrolls this view through scrollToTab, and is passed on to the listener from
 * setOnPageChangeListener. setCustomTabView and setDistributeEvenly are read only while the tabs
 * are built, so they must be called before setViewPager. setTabTitle and setTabIconVisible work
 * only on tabs that already exist.
 */
package com.torvodor.reader.lib.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager, one per page, scrolled so the selected tab stays in view, with a
 * coloured bar under the selected tab that follows the pager as it scrolls. Each tab is inflated
 * from the layout given to setCustomTabView and shows the page title; its icon is hidden until
 * setTabIconVisible shows it. A tap on a tab is reported to the CustomTabClickListener first,
 * then selects that page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Asked at each draw for the bar colour of a tab position; without a colorizer the bar uses
     * DEFAULT_INDICATOR_COLOR.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Called with the tapped tab view and its position before the pager is moved to that page.
     */
    public interface CustomTabClickListener {
        void onClick(View v, int position);
    }

    private static final int INDICATOR_THICKNESS_DIPS = 3;
    /**
     * Converted to pixels by screen density in the constructor, e.g. 24 dp at density 2.0 gives 48
     * px.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    /**
     * The only child of this scroll view; its children are the tab views in page order.
     */
    private final TabStrip mTabStrip;
    private final int mTitleOffset;

    /**
     * Layout and view ids from setCustomTabView; they stay 0 until it is called.
     */
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private int mTabViewIconViewId;
    private boolean mDistributeEvenly;

    private ViewPager mViewPager;
    /**
     * Gets each pager event after the tabs have handled it.
     */
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private CustomTabClickListener mCustomTabClickListener;
    /**
     * One instance for the whole life of the view, so setViewPager can remove it from the pager it
     * replaces.
     */
    private final InternalViewPagerListener mInternalPageListener = new InternalViewPagerListener();

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to this view's width when the tabs are narrower, which the equal
        // weights of setDistributeEvenly need in order to fill the row.
        setFillViewport(true);

        float density = getResources().getDisplayMetrics().density;
        // The cast truncates, e.g. 24 dp at density 1.5 gives 36 px.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * density);
        mTabStrip = new TabStrip(context, (int) (INDICATOR_THICKNESS_DIPS * density));
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * The title view must exist in the layout, since it is cast and written without a null check;
     * the icon view may be missing at build time.
     */
    public void setCustomTabView(int layoutResId, int textViewId, int iconViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
        mTabViewIconViewId = iconViewId;
    }

    /** Tabs share the width equally instead of taking the width of their content. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * invalidate makes the bar redraw at once in the new colour.
     */
    public void setCustomTabColorizer(TabColorizer colorizer) {
        mTabStrip.setColorizer(colorizer);
    }

    /**
     * Holds a single listener; a second call replaces the first.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setCustomTabClickListener(CustomTabClickListener listener) {
        mCustomTabClickListener = listener;
    }

    /** Builds the tabs from the pager's adapter, so the adapter must be set first. */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs go first; a null pager leaves no tabs and no registered listener.
        mTabStrip.removeAllViews();
        if (mViewPager != null) {
            // Detaching from the previous pager keeps its scrolls from moving this strip.
            mViewPager.removeOnPageChangeListener(mInternalPageListener);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mInternalPageListener);
            populateTabStrip();
        }
    }

    /**
     * position must be below the number of tabs built from the adapter.
     */
    public void setTabTitle(int position, String title) {
        TextView titleView = (TextView) mTabStrip.getChildAt(position).findViewById(mTabViewTextViewId);
        titleView.setText(title);
    }

    /**
     * Unlike populateTabStrip, this needs the icon view to exist in the tab.
     */
    public void setTabIconVisible(int position, boolean visible) {
        View iconView = mTabStrip.getChildAt(position).findViewById(mTabViewIconViewId);
        iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflating against the strip without attaching gives the view
            // LinearLayout.LayoutParams, which the cast below relies on.
            View tabView = inflater.inflate(mTabViewLayoutId, mTabStrip, false);
            TextView titleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            titleView.setText(adapter.getPageTitle(i));
            View iconView = tabView.findViewById(mTabViewIconViewId);
            if (iconView != null) {
                iconView.setVisibility(View.GONE);
            }
            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Zero width with weight 1 splits the strip equally, e.g. three tabs in a 900 px
                // strip get 300 px each.
                lp.width = 0;
                lp.weight = 1;
            }

            // A final copy so each click listener keeps its own page index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCustomTabClickListener != null) {
                        mCustomTabClickListener.onClick(v, position);
                    }
                    mViewPager.setCurrentItem(position);
                }
            });
            // The initial selected state matches the page the pager already shows.
            tabView.setSelected(i == mViewPager.getCurrentItem());
            mTabStrip.addView(tabView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            // Offset 0 puts the current tab in view once the view is attached.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so the tab's left edge, plus positionOffset pixels, sits mTitleOffset from the left,
     * e.g. a tab at left 400 with offset 0 and a 48 px title offset scrolls to 352. Only the first
     * tab at rest scrolls to exactly its left edge.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        View tabView = mTabStrip.getChildAt(tabIndex);
        // No tab at this index, e.g. before any tabs are built: nothing to scroll to.
        if (tabView == null) {
            return;
        }
        int targetScrollX = tabView.getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0) {
            // Keep part of the previous tab in sight.
            targetScrollX -= mTitleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, which is ViewPager.SCROLL_STATE_IDLE.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page on the left of the pair in view and positionOffset the fraction
            // of the way to the next one.
            View tabView = mTabStrip.getChildAt(position);
            if (tabView != null) {
                mTabStrip.onViewPagerPageChanged(position, positionOffset);
                // e.g. an offset of 0.5 on a 200 px tab scrolls 100 px past that tab's left edge.
                scrollToTab(position, (int) (positionOffset * tabView.getWidth()));
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Kept so onPageSelected can tell whether a drag or settle is still sending
            // onPageScrolled.
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A page set without scrolling (e.g. a tab tap) sends no onPageScrolled to move the bar.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Exactly one tab ends up selected, the one for the new page.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /** Holds the tabs and draws the bar under the selected one. */
    private static class TabStrip extends LinearLayout {
        /**
         * One Paint reused for every draw; only its colour changes.
         */
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorThickness;
        private TabColorizer mColorizer;
        /**
         * Both come from onViewPagerPageChanged: the page on the left and the fraction of the way
         * to the next one.
         */
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context, int indicatorThickness) {
            super(context);
            // A LinearLayout with no background skips onDraw; without this the bar would never be
            // drawn.
            setWillNotDraw(false);
            mIndicatorThickness = indicatorThickness;
        }

        void setColorizer(TabColorizer colorizer) {
            mColorizer = colorizer;
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Null when there are no tabs or the position is past the last one.
            View selected = getChildAt(mSelectedPosition);
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            int colorPosition = mSelectedPosition;

            // Between two pages the bar lies between their tabs, in the colour of the nearer one.
            View next = getChildAt(mSelectedPosition + 1);
            if (mSelectionOffset > 0f && next != null) {
                // Linear blend of the two tabs' edges, e.g. offset 0.25, current tab 0–200, next
                // tab 200–500 gives a bar from 50 to 275, still in the current tab's colour.
                left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
                if (mSelectionOffset >= 0.5f) {
                    colorPosition++;
                }
            }

            mIndicatorPaint.setColor(mColorizer != null ? mColorizer.getIndicatorColor(colorPosition) : DEFAULT_INDICATOR_COLOR);
            // The bar sits along the bottom edge of the strip, mIndicatorThickness pixels tall.
            canvas.drawRect(left, getHeight() - mIndicatorThickness, right, getHeight(), mIndicatorPaint);
        }
    }
}
