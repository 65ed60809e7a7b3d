/*
 * Stand-in for WorkManager's WorkerWrapper, with only the lambda that
 * DispatchRunnable kind 8 calls: cancelRunIfCancelled cancels the worker's run once the wrapper's result was
 * cancelled.
 */
package androidx.work.impl;

import androidx.work.impl.utils.futures.SettableFuture;

import unnamed.ResultFuture;

public class WorkerWrapper {
    public final SettableFuture workerResultFuture = new SettableFuture();

    public static void cancelRunIfCancelled(WorkerWrapper wrapper, ResultFuture runExpected) {
        if (wrapper.workerResultFuture.isCancelled()) {
            runExpected.cancel();
        }
    }
}
