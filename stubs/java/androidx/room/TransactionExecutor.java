/*
 * Stand-in for Room's TransactionExecutor: runs tasks one at a time on an executor. runThenScheduleNext is the
 * lambda (DispatchRunnable kind 6, made by execute) that runs a task and then
 * schedules the next.
 */
package androidx.room;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import unnamed.DispatchRunnable;

public class TransactionExecutor implements Executor {
    private final Executor executor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private Runnable active;

    public TransactionExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable command) {
        tasks.offer(new DispatchRunnable(command, this));
        if (active == null) {
            scheduleNext();
        }
    }

    public synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }

    public static void runThenScheduleNext(Runnable command, TransactionExecutor executor) {
        try {
            command.run();
        } finally {
            executor.scheduleNext();
        }
    }
}
