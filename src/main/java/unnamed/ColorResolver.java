/*
 * Two roles share this name. Statically, resolve reads a color state list from a styled
 * attribute, following a color resource reference when there is one. As a base class it is a
 * slide direction for showing and hiding a view: the direction code, the animation that moves the
 * view by a distance, and the view's size along the slide.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

public abstract class ColorResolver {

    public static ColorStateList resolve(Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int resId = attributes.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList colors = context.getColorStateList(resId);
                if (colors != null) {
                    return colors;
                }
            }
        }
        return attributes.getColorStateList(index);
    }

    public abstract int getDirection();

    public abstract ViewPropertyAnimator animateTranslation(View view, int distance);

    public abstract int getOuterSize(View view, ViewGroup.MarginLayoutParams params);
}
