/*
 * Keeps a side sheet settling toward a state: dispatch posts ActionRunnable kind 20 on the sheet's
 * view for the next animation frame, once at a time (pending).
 */
package unnamed;

import android.view.View;

public final class SheetSettleTask {
    public final Object behavior;
    public final View view;
    public final ActionRunnable runnable = new ActionRunnable(20, this);
    public int state;
    public boolean pending;

    public SheetSettleTask(Object behavior, View view) {
        this.behavior = behavior;
        this.view = view;
    }

    public void dispatch(int state) {
        this.state = state;
        if (!pending) {
            view.postOnAnimation(runnable);
            pending = true;
        }
    }
}
