/*
 * The future result of a piece of work: set once, or cancelled.
 */
package unnamed;

public final class ResultFuture {
    public volatile Object result;
    public volatile boolean done;
    public volatile boolean cancelled;

    public synchronized boolean set(Object value) {
        if (done) {
            return false;
        }
        result = value;
        done = true;
        return true;
    }

    public synchronized boolean cancel() {
        if (done) {
            return false;
        }
        cancelled = true;
        done = true;
        return true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
