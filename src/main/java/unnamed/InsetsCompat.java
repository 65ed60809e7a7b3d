/*
 * Sets a view's window-insets listener.
 */
package unnamed;

import android.view.View;

public final class InsetsCompat {
    public static void setInsetsListener(View view, View.OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
