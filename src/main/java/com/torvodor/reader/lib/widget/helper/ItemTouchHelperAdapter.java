package com.torvodor.reader.lib.widget.helper;

/**
 * An adapter whose rows can be dragged to a new place or swiped away.
 */
public interface ItemTouchHelperAdapter {

    /**
     * A dragged row passed over another. Returns true if the adapter moved the item.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
