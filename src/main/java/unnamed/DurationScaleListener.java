/*
 * Keeps an AnimationDriver's duration scale equal to the system animator duration scale.
 */
package unnamed;

import android.animation.ValueAnimator;

public final class DurationScaleListener implements ValueAnimator.DurationScaleChangeListener {
    public final AnimationDriver driver;

    public DurationScaleListener(AnimationDriver driver) {
        this.driver = driver;
    }

    @Override
    public void onChanged(float scale) {
        driver.durationScale = scale;
    }
}
