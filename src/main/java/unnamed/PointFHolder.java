/*
 * Bounds of a view animated by two corners: the corner values set so far and how many times each
 * corner was set since the view was last updated.
 */
package unnamed;

import android.view.View;

public final class PointFHolder {
    public final View view;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int topLeftCalls;
    public int bottomRightCalls;

    public PointFHolder(View view) {
        this.view = view;
    }
}
