/*
 * A widget laid out by a flow: its size, the behaviour of each dimension (index 0 horizontal, 1
 * vertical; 1 fixed, 3 match constraint), visibility (8 gone), anchors on each side and the
 * baseline, and the chain style and bias it takes when it heads a chain.
 */
package unnamed;

public class LayoutWidget {
    public final int[] dimensionBehaviors = {1, 1};
    public int width;
    public int height;
    public int visibility;
    public final LayoutAnchor left = new LayoutAnchor(this);
    public final LayoutAnchor top = new LayoutAnchor(this);
    public final LayoutAnchor right = new LayoutAnchor(this);
    public final LayoutAnchor bottom = new LayoutAnchor(this);
    public final LayoutAnchor baseline = new LayoutAnchor(this);
    public int horizontalChainStyle;
    public int verticalChainStyle;
    public float horizontalBiasPercent = 0.5f;
    public float verticalBiasPercent = 0.5f;
    public boolean hasBaseline;
    public int matchConstraintDefaultWidth;
    public int matchConstraintDefaultHeight;

    /**
     * Disconnects every anchor and clears its margins.
     */
    public void resetAnchors() {
        for (LayoutAnchor anchor : new LayoutAnchor[]{left, top, right, bottom, baseline}) {
            anchor.target = null;
            anchor.margin = 0;
            anchor.goneMargin = LayoutAnchor.UNSET_GONE_MARGIN;
        }
    }

    /**
     * Connects one of this widget's anchors to a target anchor.
     */
    public void connect(LayoutAnchor from, LayoutAnchor to, int margin) {
        if (from.owner == this) {
            from.connect(to, margin);
        }
    }

    public int getWidth() {
        return visibility == 8 ? 0 : width;
    }

    public int getHeight() {
        return visibility == 8 ? 0 : height;
    }
}
