/*
 * Keeps a lazily created queue of tasks that run one at a time, plus a usage count that triggers
 * shutdown when it falls to zero.
 */
package unnamed;

public abstract class TaskQueueBase extends Dispatcher {
  // Exclusive uses are counted in the upper 32 bits, shared uses in the lower bits.
  public long useCount;
  public boolean shared;
  public TaskList queue;
  public static final int DEBUG;

  static {
    DEBUG = 0;
  }

  public abstract long getLimit();

  public abstract void shutdown();

  public final void release(boolean isExclusive) {
    // Subtracting 2^32 removes one exclusive use. For example, one shared and one exclusive
    // acquire give 4294967297, and releasing both brings the count back to 0.
    long remaining = useCount - (isExclusive ? 4294967296L : 1L);
    useCount = remaining;
    // Shutdown happens only if at least one shared acquire has happened; purely exclusive use
    // never triggers it.
    if (remaining <= 0L && shared) {
      shutdown();
    }
  }

  public final void enqueue(Task task) {
    TaskList taskList = queue;
    // The list is created on first enqueue, so runNext returns false until something has been
    // queued.
    if (taskList == null) {
      taskList = new TaskList();
      queue = taskList;
    }
    taskList.addLast(task);
  }

  public final void acquire(boolean isExclusive) {
    useCount = (isExclusive ? 4294967296L : 1L) + useCount;
    if (!isExclusive) {
      shared = true;
    }
  }

  public final boolean runNext() {
    Task task;
    TaskList taskList = queue;
    if (taskList == null) {
      return false;
    }
    if (taskList.isEmpty()) {
      task = null;
    } else {
      task = taskList.removeFirst();
    }
    // Returns false both when the queue has never been created and when it is empty.
    if (task == null) {
      return false;
    }
    task.run();
    return true;
  }
}
