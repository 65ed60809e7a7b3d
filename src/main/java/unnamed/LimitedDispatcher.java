/*
 * Runs submitted tasks on a target dispatcher while keeping at most parallelism of them running at
 * once. dispatch and dispatchYield add to a shared queue and, when a worker slot is free, claim it
 * and pass one polled task, wrapped with this dispatcher, to the target. pollTask hands a slot
 * back when the queue drains.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class LimitedDispatcher extends Dispatcher implements WorkerAware {
    // Bound to the field below by its name.
    public static final AtomicIntegerFieldUpdater runningWorkersUpdater = AtomicIntegerFieldUpdater.newUpdater(LimitedDispatcher.class, "runningWorkers");
    /**
     * Counts claimed worker slots; tryAcquireWorker and pollTask change it only while holding
     * workerAllocationLock.
     */
    private volatile int runningWorkers;
    public final Dispatcher target;
    public final TaskQueue queue;
    public final Object workerAllocationLock;
    public final int parallelism;

    public LimitedDispatcher(Dispatcher target, int parallelism) {
        this.target = target;
        this.parallelism = parallelism;
        WorkerAware workerAwareTarget = target instanceof WorkerAware ? (WorkerAware) target : null;
        if (workerAwareTarget == null) {
            int defaultValue = Defaults.value;
        }
        queue = new TaskQueue();
        workerAllocationLock = new Object();
    }

    /**
     * Returns the next queued task, or null once the queue is empty, having already given this
     * caller's worker slot back.
     */
    public final Runnable pollTask() {
        while (true) {
            Runnable task = (Runnable) this.queue.poll();
            if (task != null) {
                return task;
            }
            synchronized (this.workerAllocationLock) {
                // Releasing the slot and then checking the size under the lock covers a task that
                // was added after the failed poll. In that case the slot is claimed again and the
                // loop polls once more, so no queued task is left without a worker.
                runningWorkersUpdater.decrementAndGet(this);
                if (this.queue.size() == 0) {
                    return null;
                }
                runningWorkersUpdater.incrementAndGet(this);
            }
        }
    }

    public final boolean tryAcquireWorker() {
        synchronized (this.workerAllocationLock) {
            // Checked again under the lock, because the unlocked check in dispatch can be out of
            // date.
            if (runningWorkersUpdater.get(this) < this.parallelism) {
                runningWorkersUpdater.incrementAndGet(this);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void dispatch(DispatchContext context, Runnable block) {
        this.queue.add(block);
        // The unlocked count check skips taking the lock when every slot is busy; the queued task
        // then waits for a running worker's pollTask.
        if (runningWorkersUpdater.get(this) < this.parallelism && tryAcquireWorker()) {
            Runnable task = pollTask();
            // A null result means another worker took the task, and pollTask has already released
            // the slot claimed here.
            if (task != null) {
                this.target.dispatch(this, new TaskWrapper(this, 6, task));
            }
        }
    }

    @Override
    public final void dispatchYield(DispatchContext context, Runnable block) {
        this.queue.add(block);
        if (runningWorkersUpdater.get(this) < this.parallelism && tryAcquireWorker()) {
            Runnable task = pollTask();
            if (task != null) {
                // Same as dispatch, except that the target is reached through dispatchYield.
                this.target.dispatchYield(this, new TaskWrapper(this, 6, task));
            }
        }
    }
}
