package com.torlaVik.interfaces;

/**
 * Lets an ItemTouchHelper callback tell a list adapter that a row was swiped away or dragged to a
 * new position.
 */
public interface ItemTouchHelperAdapter {
    void onItemDismiss(int position);

    boolean onItemMove(int fromPosition, int toPosition);
}
