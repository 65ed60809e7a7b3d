/*
 * Holds an id, a duration and an optional interpolator for an animated value whose raw progress is
 * supplied through setFraction.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.view.animation.Interpolator;

public abstract class InterpolatedValue {
    public final int id;
    public final long duration;
    public final Interpolator interpolator;
    public float fraction;

    public InterpolatedValue(int i, Interpolator interpolator, long j) {
        super();
        this.id = i;
        this.interpolator = interpolator;
        this.duration = j;
    }

    public long getDuration() {
        return this.duration;
    }

    public float getInterpolatedValue() {
        float f = this.fraction;
        TimeInterpolator timeInterpolator = this.interpolator;
        // Without an interpolator the raw fraction is returned unchanged, so 0.5 stays 0.5;
        // otherwise the interpolator maps it through its curve.
        return timeInterpolator != null ? timeInterpolator.getInterpolation(f) : f;
    }

    public int getId() {
        return this.id;
    }

    public void setFraction(float f) {
        this.fraction = f;
    }
}
