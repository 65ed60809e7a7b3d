/*
 * Counts the app's resumed and started activities so that the process lifecycle (registry) is
 * paused and stopped only after the last one, with flags telling whether pause and stop were
 * dispatched.
 */
package unnamed;

public final class LifecycleGuard {
    public final LifecycleTracker registry = new LifecycleTracker();
    public int resumeCount;
    public int startCount;
    public boolean postResume = true;
    public boolean postStop = true;
}
