/*
 * Lifecycle events dispatched for the whole process.
 */
package unnamed;

public enum LifecycleEvent {
    ON_PAUSE,
    ON_STOP
}
