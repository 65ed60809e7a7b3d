/*
 * Thread-safe queue of blocks waiting for a worker.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class TaskQueue extends ConcurrentLinkedQueue<Runnable> {
}
