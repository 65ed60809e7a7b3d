/*
 * One side (or the baseline) of a LayoutWidget, connected to another anchor with a margin. The
 * gone margin replaces the margin when the target widget is gone; it is unset until given.
 */
package unnamed;

public final class LayoutAnchor {
    public static final int UNSET_GONE_MARGIN = Integer.MIN_VALUE;

    public final LayoutWidget owner;
    public LayoutAnchor target;
    public int margin;
    public int goneMargin = UNSET_GONE_MARGIN;

    public LayoutAnchor(LayoutWidget owner) {
        this.owner = owner;
    }

    public void connect(LayoutAnchor target, int margin) {
        this.target = target;
        this.margin = margin;
    }

    public boolean isConnected() {
        return target != null;
    }
}
