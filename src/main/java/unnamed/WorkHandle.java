/*
 * Handle on running work, through which it is cancelled.
 */
package unnamed;

public final class WorkHandle {
    public volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }
}
