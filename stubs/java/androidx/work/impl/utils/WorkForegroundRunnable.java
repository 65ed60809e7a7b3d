/*
 * Stand-in for WorkManager's WorkForegroundRunnable, with only the lambda that
 * DispatchRunnable kind 7 calls: forwardForegroundInfo hands the worker's foreground info on to the runnable's future,
 * or cancels the foreground request when that future was cancelled.
 */
package androidx.work.impl.utils;

import androidx.work.impl.utils.futures.SettableFuture;

public class WorkForegroundRunnable {
    public final SettableFuture future = new SettableFuture();

    public static void forwardForegroundInfo(WorkForegroundRunnable runnable, SettableFuture foregroundFuture) {
        if (runnable.future.isCancelled()) {
            foregroundFuture.cancel();
            return;
        }
        try {
            runnable.future.set(foregroundFuture.get());
        } catch (InterruptedException e) {
            runnable.future.cancel();
        }
    }
}
