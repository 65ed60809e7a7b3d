/*
 * Lifecycle of the process: the last event dispatched to it.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;

public final class LifecycleTracker {
    public Lifecycle.Event lastEvent;

    public void dispatchEvent(Lifecycle.Event event) {
        lastEvent = event;
    }
}
