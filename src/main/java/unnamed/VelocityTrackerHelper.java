/*
 * Static pass-throughs to VelocityTracker's per-axis velocity query, its per-pointer variant and
 * its axis-support check.
 */
package unnamed;

import android.view.VelocityTracker;

public abstract class VelocityTrackerHelper {
    public static float getAxisVelocity(VelocityTracker velocityTracker, int axis) {
        return velocityTracker.getAxisVelocity(axis);
    }

    public static float getAxisVelocityWithPointer(VelocityTracker velocityTracker, int axis, int pointerId) {
        return velocityTracker.getAxisVelocity(axis, pointerId);
    }

    public static boolean isAxisSupported(VelocityTracker velocityTracker, int axis) {
        return velocityTracker.isAxisSupported(axis);
    }
}
