/*
 * Stand-in for WorkManager's ConstraintTrackingWorker (runs a delegate worker while its
 * constraints hold), with only the lambdas that ActionRunnable kinds 8 and 9 and
 * DispatchRunnable kind 2 call: startTrackedWork starts the tracked work, cancelJob cancels a
 * delegate's job, handOnResult hands the delegate's result on unless the constraints became unmet
 * meanwhile (then the work is retried).
 */
package androidx.work.impl.workers;

import androidx.work.impl.utils.futures.SettableFuture;

import unnamed.WorkHandle;
import unnamed.ResultFuture;

public abstract class ConstraintTrackingWorker {
    public static final String RETRY = "retry";

    public final Object lock = new Object();
    public volatile boolean areConstraintsUnmet;
    public final SettableFuture future = new SettableFuture();

    public abstract void setupAndRunConstraintTrackingWork();

    public static void startTrackedWork(ConstraintTrackingWorker worker) {
        worker.setupAndRunConstraintTrackingWork();
    }

    public static void cancelJob(WorkHandle job) {
        job.cancel();
    }

    public static void handOnResult(ConstraintTrackingWorker worker, ResultFuture delegateResult) {
        synchronized (worker.lock) {
            if (worker.areConstraintsUnmet) {
                worker.future.set(RETRY);
            } else if (delegateResult.isCancelled()) {
                worker.future.cancel();
            } else {
                worker.future.set(delegateResult.result);
            }
        }
    }
}
