/*
 * Fast-scroll bars of a RecyclerView: track lengths, thumb offsets and sizes, which bars show, and
 * the state (0 hidden, 1 visible, others dragging or animating). Setting the state redraws the
 * view.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public final class ScrollBarHolder {
    public final RecyclerView recyclerView;
    public final int minScrollRange;
    public int verticalTrack;
    public int horizontalTrack;
    public int verticalThumbOffset;
    public int verticalThumbSize;
    public int horizontalThumbOffset;
    public int horizontalThumbSize;
    public boolean verticalVisible;
    public boolean horizontalVisible;
    public int state;

    public ScrollBarHolder(RecyclerView recyclerView, int minScrollRange) {
        this.recyclerView = recyclerView;
        this.minScrollRange = minScrollRange;
    }

    public void setState(int state) {
        this.state = state;
        recyclerView.invalidate();
    }
}
