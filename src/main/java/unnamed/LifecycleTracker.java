/*
 * Lifecycle of the process: the last event dispatched to it.
 */
package unnamed;

public final class LifecycleTracker {
    public LifecycleEvent lastEvent;

    public void dispatchEvent(LifecycleEvent event) {
        lastEvent = event;
    }
}
