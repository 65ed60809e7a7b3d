/*
 * Styled attributes of a widget. getDrawable loads a referenced drawable through
 * FontResourceHelper.loadDrawable; recycle releases the attributes.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Wraps a TypedArray together with the context it came from, so drawables given as resource
 * references load through FontResourceHelper.loadDrawable instead of straight from the array.
 * Callers obtain, read and then recycle, since a recycled TypedArray must not be read.
 */
public final class StyledAttributes {
    public final Context context;
    public final TypedArray typedArray;

    public StyledAttributes(Context context, TypedArray typedArray) {
        this.context = context;
        this.typedArray = typedArray;
    }

    /**
     * Passing 0 as defStyleRes means defaults come only from the theme attribute defStyleAttr.
     */
    public static StyledAttributes obtain(Context context, AttributeSet set, int[] attrs, int defStyleAttr) {
        return new StyledAttributes(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0));
    }

    public Drawable getDrawable(int index) {
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            // A value that is not a reference, such as an inline colour, gives id 0 and falls
            // through to the array's own drawable.
            if (resId != 0) {
                return FontResourceHelper.loadDrawable(context, resId);
            }
        }
        // Also reached when the index has no value, where TypedArray.getDrawable returns null.
        return typedArray.getDrawable(index);
    }

    public void recycle() {
        typedArray.recycle();
    }
}
