/*
 * A task queued on a TaskQueueBase and run when its turn comes.
 */
package unnamed;

public interface Task extends Runnable {
}
