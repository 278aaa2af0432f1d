package com.torvodor.reader.lib.widget.helper;

import android.support.v7.widget.RecyclerView;

/**
 * Asked to start dragging a row, e.g. when its drag handle is touched.
 */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
