/*
 * One spring animation of a property of a target: current value and velocity, the spring, a
 * pending new final position (Float.MAX_VALUE when none), whether an end was requested, the time
 * of the last frame (0 before the first) and the end listeners. getDriver gives this thread's
 * AnimationDriver.
 */
package unnamed;

import android.util.Property;

import java.util.ArrayList;

public final class AnimationEntry {
    private static final ThreadLocal<AnimationDriver> DRIVER = ThreadLocal.withInitial(AnimationDriver::new);

    public final Object target;
    public final Property property;
    public final SpringModel spring;
    public float value;
    public float velocity;
    public float pendingPosition = Float.MAX_VALUE;
    public boolean endRequested;
    public boolean running;
    public long lastFrameTime;
    public final ArrayList endListeners = new ArrayList();

    public AnimationEntry(Object target, Property property, SpringModel spring) {
        this.target = target;
        this.property = property;
        this.spring = spring;
    }

    public static AnimationDriver getDriver() {
        return DRIVER.get();
    }

    public void applyValue(float value) {
        property.set(target, value);
    }
}
