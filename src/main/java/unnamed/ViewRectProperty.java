/*
 * Adapts view geometry, a thumb position, a float value and clip bounds to the
 * android.util.Property get/set interface, with the behavior picked by the mode fixed at
 * construction. Modes 0 and 1 store the top-left and bottom-right corners on a PointFHolder and
 * apply all four edges to its view only once both corners have been set equally often, so two
 * animators driving the two corners land together. Modes 2 to 4 write a PointF straight into a
 * View's bounds, mode 5 forwards a Float to a ThumbSlider, mode 6 reads and writes through
 * ViewDrawingUtil.impl, and any other mode uses the view's clip bounds.
 */
package unnamed;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Property;
import android.view.View;

// Property whose target and value depend on the mode: bounds corners, position, thumb position, a float of the view or its clip bounds.
public final class ViewRectProperty extends Property {
    /**
     * Selects the switch branch in both get and set; it is final, so one instance always serves
     * the same target kind.
     */
    public final int mode;

    public ViewRectProperty(Class type, String name, int mode) {
        super(type, name);
        this.mode = mode;
    }

    @Override
    public final Object get(Object target) {
        switch (this.mode) {
            case 0:
                PointFHolder pointFHolder = (PointFHolder) target;
                return null;
            case 1:
                PointFHolder pointFHolder2 = (PointFHolder) target;
                return null;
            case 2:
                View view = (View) target;
                return null;
            case 3:
                View view2 = (View) target;
                return null;
            case 4:
                View view3 = (View) target;
                return null;
            case 5:
                return ((ThumbSlider) target).thumbPosition;
            case 6:
                View view4 = (View) target;
                return Float.valueOf(ViewDrawingUtil.impl.getTransitionAlpha(view4));
            default:
                return ((View) target).getClipBounds();
        }
    }

    @Override
    public final void set(Object target, Object value) {
        switch (this.mode) {
            case 0:
                PointFHolder pointFHolder = (PointFHolder) target;
                PointF pointF = (PointF) value;
                // Coordinates are rounded rather than truncated, so an x of 10.6 becomes a left
                // edge of 11.
                int left = Math.round(pointF.x);
                pointFHolder.left = left;
                int top = Math.round(pointF.y);
                pointFHolder.top = top;
                pointFHolder.topLeftCalls++;
                // The edges are applied only when the top-left count has caught up with the
                // bottom-right count, and then both counters reset; after one bottom-right set
                // (bottomRightCalls 1), this set makes topLeftCalls 1 and updates the view.
                if (pointFHolder.topLeftCalls == pointFHolder.bottomRightCalls) {
                    ViewDrawingUtil.setLeftTopRightBottom(pointFHolder.view, left, top, pointFHolder.right, pointFHolder.bottom);
                    pointFHolder.topLeftCalls = 0;
                    pointFHolder.bottomRightCalls = 0;
                    return;
                }
                return;
            case 1:
                PointFHolder pointFHolder2 = (PointFHolder) target;
                PointF pointF2 = (PointF) value;
                int right = Math.round(pointF2.x);
                pointFHolder2.right = right;
                int bottom = Math.round(pointF2.y);
                pointFHolder2.bottom = bottom;
                // Mirrors mode 0: the bottom-right count is bumped first and then compared, so
                // whichever corner arrives second in a pair triggers the bounds update.
                int bottomRightCalls = pointFHolder2.bottomRightCalls + 1;
                pointFHolder2.bottomRightCalls = bottomRightCalls;
                if (pointFHolder2.topLeftCalls == bottomRightCalls) {
                    ViewDrawingUtil.setLeftTopRightBottom(pointFHolder2.view, pointFHolder2.left, pointFHolder2.top, right, bottom);
                    pointFHolder2.topLeftCalls = 0;
                    pointFHolder2.bottomRightCalls = 0;
                    return;
                }
                return;
            case 2:
                View view3 = (View) target;
                PointF pointF3 = (PointF) value;
                // Moves only the right and bottom edges and keeps left and top, so the view is
                // resized from its bottom-right corner.
                ViewDrawingUtil.setLeftTopRightBottom(view3, view3.getLeft(), view3.getTop(), Math.round(pointF3.x), Math.round(pointF3.y));
                return;
            case 3:
                View view4 = (View) target;
                PointF pointF4 = (PointF) value;
                // Moves only the left and top edges and keeps the current right and bottom.
                ViewDrawingUtil.setLeftTopRightBottom(view4, Math.round(pointF4.x), Math.round(pointF4.y), view4.getRight(), view4.getBottom());
                return;
            case 4:
                View view5 = (View) target;
                PointF pointF5 = (PointF) value;
                int x = Math.round(pointF5.x);
                int y = Math.round(pointF5.y);
                // Moves the view while keeping its current size: PointF (5, 7) on a 100x40 view
                // gives bounds 5, 7, 105, 47.
                ViewDrawingUtil.setLeftTopRightBottom(view5, x, y, view5.getWidth() + x, view5.getHeight() + y);
                return;
            case 5:
                ((ThumbSlider) target).setThumbPosition((Float) value);
                return;
            case 6:
                View view6 = (View) target;
                float floatValue = ((Float) value).floatValue();
                ViewDrawingUtil.impl.setTransitionAlpha(view6, floatValue);
                return;
            // Any mode above 6 treats the value as the view's clip Rect.
            default:
                ((View) target).setClipBounds((Rect) value);
                return;
        }
    }
}
