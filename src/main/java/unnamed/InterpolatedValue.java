/*
 * Holds an id, a duration and an optional interpolator for an animated value whose raw progress is
 * supplied through setFraction.
 */
package unnamed;

import android.view.animation.Interpolator;

public abstract class InterpolatedValue {
    public final int id;
    public final long duration;
    public final Interpolator interpolator;
    public float fraction;

    public InterpolatedValue(int id, Interpolator interpolator, long duration) {
        super();
        this.id = id;
        this.interpolator = interpolator;
        this.duration = duration;
    }

    public long getDuration() {
        return this.duration;
    }

    public float getInterpolatedValue() {
        // Without an interpolator the raw fraction is returned unchanged, so 0.5 stays 0.5;
        // otherwise the interpolator maps it through its curve.
        return this.interpolator != null ? this.interpolator.getInterpolation(this.fraction) : this.fraction;
    }

    public int getId() {
        return this.id;
    }

    public void setFraction(float fraction) {
        this.fraction = fraction;
    }
}
