/*
 * View drawing operations used by transitions: setting all four edges at once, and the
 * transition alpha through impl.
 */
package unnamed;

import android.view.View;

public class ViewDrawingUtil {
    public static final ViewDrawingUtil impl = new ViewDrawingUtil();

    public static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    public float getTransitionAlpha(View view) {
        return view.getTransitionAlpha();
    }

    public void setTransitionAlpha(View view, float alpha) {
        view.setTransitionAlpha(alpha);
    }
}
