/*
 * Names the ScreenEncoder's split-encode threads "SmiEncode-N"; they are daemons, so a pool that
 * was never shut down does not keep the process alive.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadFactoryImpl implements ThreadFactory {
    public final AtomicInteger count = new AtomicInteger();

    /**
     * ScreenEncoder passes kind 1 and itself; the threads need neither.
     */
    public ThreadFactoryImpl(int kind, ScreenEncoder encoder) {
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "SmiEncode-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
