/*
 * Stand-in for WorkManager's ConstraintTracker, with only the lambda that
 * DispatchRunnable kind 1 calls: notifyListeners tells each listener of the list the tracker's current state.
 */
package androidx.work.impl.constraints.trackers;

import java.util.List;

public class ConstraintTracker {
    public volatile Object state;

    public interface Listener {
        void onConstraintChanged(Object state);
    }

    public static void notifyListeners(List listeners, ConstraintTracker tracker) {
        for (Object listener : listeners) {
            ((Listener) listener).onConstraintChanged(tracker.state);
        }
    }
}
