/*
 * Adapts a platform WindowInsets, held by the superclass as platformInsets, to the InsetValues
 * model. The gesture and tappable-element getters convert the platform values on their first call
 * and keep the result in a field for later calls, while inset() builds a new wrapper around the
 * platform's shrunken insets.
 */
package unnamed;

import android.view.WindowInsets;

public class ApiWindowInsets extends PlatformInsetsImpl {

    /**
     * Each of these three caches stays null until its getter first runs, and a null field is what
     * makes the getter read from platformInsets.
     */
    public InsetValues systemGestureInsets = null;
    public InsetValues mandatorySystemGestureInsets = null;
    public InsetValues tappableElementInsets = null;

    public ApiWindowInsets(InsetsWrapper wrapper, WindowInsets windowInsets) {
        super(wrapper, windowInsets);
    }

    @Override
    public void setStableInsets(InsetValues insets) {

    }

    @Override
    public InsetsWrapper inset(int left, int top, int right, int bottom) {
        // The new wrapper gets a null first argument, so it refers to none of this object's cached
        // values.
        return InsetsWrapper.wrap(null, this.platformInsets.inset(left, top, right, bottom));
    }

    @Override
    public InsetValues getMandatorySystemGestureInsets() {
        if (this.mandatorySystemGestureInsets == null) {
            this.mandatorySystemGestureInsets = InsetValues.from(this.platformInsets.getMandatorySystemGestureInsets());
        }
        return this.mandatorySystemGestureInsets;
    }

    @Override
    public InsetValues getSystemGestureInsets() {
        if (this.systemGestureInsets == null) {
            this.systemGestureInsets = InsetValues.from(this.platformInsets.getSystemGestureInsets());
        }
        return this.systemGestureInsets;
    }

    @Override
    public InsetValues getTappableElementInsets() {
        if (this.tappableElementInsets == null) {
            this.tappableElementInsets = InsetValues.from(this.platformInsets.getTappableElementInsets());
        }
        return this.tappableElementInsets;
    }
}
