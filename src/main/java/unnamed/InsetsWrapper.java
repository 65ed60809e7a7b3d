/*
 * Window insets wrapped for the app, backed by an ApiWindowInsets over the platform insets.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsWrapper {
    public final PlatformInsetsImpl impl;

    private InsetsWrapper(WindowInsets insets) {
        this.impl = new ApiWindowInsets(this, insets);
    }

    /**
     * Wraps the platform insets; the view they were dispatched to is not needed here and may be
     * null.
     */
    public static InsetsWrapper wrap(View view, WindowInsets insets) {
        return new InsetsWrapper(insets);
    }
}
