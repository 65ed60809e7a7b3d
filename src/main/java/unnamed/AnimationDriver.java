/*
 * Drives spring animations frame by frame on one thread: the running entries (finished ones are
 * nulled and listDirty set until the list is compacted), start times of delayed entries, the
 * animator duration scale and its listener, and the Choreographer that runs frameRunnable
 * (ActionRunnable kind 1) on each frame while entries remain. dispatcher leads back to this driver.
 */
package unnamed;

import android.view.Choreographer;

import java.util.ArrayList;
import java.util.HashMap;

public final class AnimationDriver {
    public final CallbackDispatcher dispatcher = new CallbackDispatcher(this);
    public final ArrayList callbacks = new ArrayList();
    public final HashMap delayedStartTimes = new HashMap();
    public boolean listDirty;
    public float durationScale = 1.0f;
    public final Holder scaleListenerHolder = new Holder(null);
    public final ActionRunnable frameRunnable = new ActionRunnable(1, this);
    public final Holder frameScheduler = new Holder(Choreographer.getInstance());

    public static final class CallbackDispatcher {
        public final AnimationDriver driver;

        public CallbackDispatcher(AnimationDriver driver) {
            this.driver = driver;
        }
    }
}
