/*
 * Base of the per-API window insets implementations: holds the wrapper it belongs to and the
 * platform WindowInsets it reads from.
 */
package unnamed;

import android.view.WindowInsets;

public abstract class PlatformInsetsImpl {
    public final InsetsWrapper host;
    public final WindowInsets platformInsets;

    public PlatformInsetsImpl(InsetsWrapper host, WindowInsets platformInsets) {
        this.host = host;
        this.platformInsets = platformInsets;
    }

    public abstract void setStableInsets(InsetValues insets);

    public abstract InsetsWrapper inset(int left, int top, int right, int bottom);

    public abstract InsetValues getMandatorySystemGestureInsets();

    public abstract InsetValues getSystemGestureInsets();

    public abstract InsetValues getTappableElementInsets();
}
