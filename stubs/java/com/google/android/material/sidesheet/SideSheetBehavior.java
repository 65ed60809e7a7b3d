/*
 * Stand-in for Material's SideSheetBehavior, with only the members ActionRunnable
 * kind 20 uses: viewDragHelper, the drag helper whose continueSettling steps the settle animation (true while it
 * runs); state, the sheet's state (2 settling); setStateInternal, which sets the state.
 */
package com.google.android.material.sidesheet;

import android.widget.OverScroller;

public class SideSheetBehavior {
    public DragHelper viewDragHelper;
    public int state;

    public void setStateInternal(int state) {
        this.state = state;
    }

    public static class DragHelper {
        public final OverScroller scroller;

        public DragHelper(OverScroller scroller) {
            this.scroller = scroller;
        }

        public boolean continueSettling() {
            return scroller.computeScrollOffset();
        }
    }
}
