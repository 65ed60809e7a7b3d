/*
 * Keyboard-control helper an insets controller is built with; it only keeps the view it serves.
 */
package unnamed;

import android.view.View;

public final class InsetsViewHelper {
    public final View view;

    public InsetsViewHelper(View view, int unused) {
        this.view = view;
    }
}
