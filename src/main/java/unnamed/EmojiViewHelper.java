/*
 * Checks that a widget's context has an AppCompat theme, logging an error when it has not.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.View;

import com.cysania.usbdisplay.SM77X.R;

public final class EmojiViewHelper {
    public static void checkTheme(View view, Context context) {
        TypedArray array = context.obtainStyledAttributes(R.styleable.AppCompatTheme);
        try {
            if (!array.hasValue(R.styleable.AppCompatTheme_windowActionBar)) {
                Log.e("ThemeUtils", "View " + view.getClass() + " is an AppCompat widget that can only be used with a Theme.AppCompat theme (or descendant).");
            }
        } finally {
            array.recycle();
        }
    }
}
