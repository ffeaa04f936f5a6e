/*
 * Stand-in for the com.weigan:loopview library, which no package registry serves. Written from
 * this app's callers only.
 */
package com.weigan.loopview;

/** Told the new index each time the user moves a {@link LoopView} to another item. */
public interface OnItemSelectedListener {

    void onItemSelected(int index);
}
