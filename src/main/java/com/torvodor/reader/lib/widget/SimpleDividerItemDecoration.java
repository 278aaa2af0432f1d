/*
 * Two passes work together on each row. getItemOffsets reserves a strip the height of the
 * drawable's intrinsic height under every row. onDrawOver then paints the drawable into that strip
 * once the rows are drawn, so the line lies on top of them.
 */
package com.torvodor.reader.lib.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable as a line under every row of a vertical list, inside the list's
 * horizontal padding, and leaves room for it below each row.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public SimpleDividerItemDecoration(Drawable divider) {
        mDivider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The offset is only as tall as the drawable says it is; a drawable whose intrinsic height
        // is -1, such as a plain ColorDrawable, gets no usable strip.
        outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line follows the row's bottom margin and its current translation, so it moves
            // with rows during item animations; e.g. bottom 200, margin 4 and translationY 10.4
            // give top 214.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
