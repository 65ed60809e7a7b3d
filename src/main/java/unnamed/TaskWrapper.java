/*
 * Worker of a LimitedDispatcher (kind 6): runs its first block, then keeps taking blocks from the
 * dispatcher's queue until it is empty, which gives its slot back.
 */
package unnamed;

public final class TaskWrapper implements Runnable {
    public final LimitedDispatcher dispatcher;
    public final int kind;
    public Runnable task;

    public TaskWrapper(LimitedDispatcher dispatcher, int kind, Runnable task) {
        this.dispatcher = dispatcher;
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void run() {
        while (task != null) {
            try {
                task.run();
            } catch (Throwable t) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
            }
            task = dispatcher.pollTask();
        }
    }
}
