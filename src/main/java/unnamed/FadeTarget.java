/*
 * Holds the view whose alpha a fade animation sets.
 */
package unnamed;

import android.view.View;

public final class FadeTarget {
    public final View view;

    public FadeTarget(View view) {
        this.view = view;
    }
}
