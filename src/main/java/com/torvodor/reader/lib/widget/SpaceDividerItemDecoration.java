package com.torvodor.reader.lib.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the given space, in pixels, below every row of a list.
 */
public class SpaceDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public SpaceDividerItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = mSpace;
    }
}
