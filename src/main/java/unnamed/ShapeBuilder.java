/*
 * Builds a shape's corner size from a shape-appearance style and its overlay (android:radius in
 * each, the overlay winning), starting from a default size.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;

public final class ShapeBuilder {
    public FixedCornerSize cornerSize;

    public static ShapeBuilder builder(Context context, int styleResId, int overlayResId, FixedCornerSize defaultCornerSize) {
        ShapeBuilder builder = new ShapeBuilder();
        builder.cornerSize = defaultCornerSize;
        for (int resId : new int[]{styleResId, overlayResId}) {
            if (resId != 0) {
                TypedArray array = context.obtainStyledAttributes(resId, new int[]{android.R.attr.radius});
                if (array.hasValue(0)) {
                    builder.cornerSize = new FixedCornerSize(array.getDimension(0, 0.0f));
                }
                array.recycle();
            }
        }
        return builder;
    }

    public FixedCornerSize build() {
        return cornerSize;
    }
}
