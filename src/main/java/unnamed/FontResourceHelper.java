/*
 * Two roles share this name. Statically, loadDrawable loads a drawable resource for a context. As
 * a base class it is told when a requested font has loaded.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public abstract class FontResourceHelper {
    public static Drawable loadDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }

    public abstract void onFontLoaded(Typeface typeface);
}
