/*
 * Stand-in for WorkManager's CoroutineWorker (work-runtime; the served 2.8.1 has it only in
 * work-runtime-ktx), with only what ActionRunnable kind 10 calls: cancelJobIfCancelled, the lambda that
 * cancels the worker's job once its result future was cancelled.
 */
package androidx.work;

import androidx.work.impl.utils.futures.SettableFuture;

import unnamed.WorkHandle;

public abstract class CoroutineWorker {
    public final SettableFuture future = new SettableFuture();
    public final WorkHandle job = new WorkHandle();

    public static void cancelJobIfCancelled(CoroutineWorker worker) {
        if (worker.future.isCancelled()) {
            worker.job.cancel();
        }
    }
}
