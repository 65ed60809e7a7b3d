/*
 * A flow layout's settings and the widgets it places: padding, gaps between widgets, chain styles
 * and biases (with overrides for the first and last line; -1 means none), and the alignment of
 * widgets across a line. It measures widgets for the lines built by ChainHelper.
 */
package unnamed;

public class FlowContainer {
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int horizontalGap;
    public int verticalGap;
    public LayoutWidget[] displayedWidgets = new LayoutWidget[0];
    public int displayedWidgetsCount;
    public int horizontalStyle;
    public int verticalStyle;
    public float horizontalBias = 0.5f;
    public float verticalBias = 0.5f;
    public int firstHorizontalStyle = -1;
    public float firstHorizontalBias = 0.5f;
    public int lastHorizontalStyle = -1;
    public float lastHorizontalBias = 0.5f;
    public int firstVerticalStyle = -1;
    public float firstVerticalBias = 0.5f;
    public int lastVerticalStyle = -1;
    public float lastVerticalBias = 0.5f;
    public int horizontalAlign = 2;
    public int verticalAlign = 2;

    /**
     * The width a widget takes in a line: 0 for a match-constraint widget that spreads into the
     * remaining space, its own width otherwise.
     */
    public int getWidgetWidth(LayoutWidget widget, int measureSpec) {
        if (widget.dimensionBehaviors[0] == 3 && widget.matchConstraintDefaultWidth == 0) {
            return 0;
        }
        return widget.getWidth();
    }

    public int getWidgetHeight(LayoutWidget widget, int measureSpec) {
        if (widget.dimensionBehaviors[1] == 3 && widget.matchConstraintDefaultHeight == 0) {
            return 0;
        }
        return widget.getHeight();
    }

    /**
     * Measures the widget to the given width and height; the behaviours tell how each was chosen
     * (1 fixed) and leave the widget's own behaviours as they are.
     */
    public void measure(int horizontalBehavior, int width, int verticalBehavior, int height, LayoutWidget widget) {
        widget.width = width;
        widget.height = height;
    }
}
