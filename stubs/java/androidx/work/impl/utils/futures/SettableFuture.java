/*
 * Stand-in for WorkManager's SettableFuture: a result that is set once, or cancelled. Used by the
 * other WorkManager stand-ins here.
 */
package androidx.work.impl.utils.futures;

public final class SettableFuture {
    private Object value;
    private boolean done;
    private boolean cancelled;

    public synchronized boolean set(Object result) {
        if (done) {
            return false;
        }
        value = result;
        done = true;
        notifyAll();
        return true;
    }

    public synchronized boolean cancel() {
        if (done) {
            return false;
        }
        cancelled = true;
        done = true;
        notifyAll();
        return true;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Waits for the result; null when cancelled.
     */
    public synchronized Object get() throws InterruptedException {
        while (!done) {
            wait();
        }
        return value;
    }
}
