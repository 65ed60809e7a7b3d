/*
 * A task run in a context on behalf of a continuation. By default it runs where it is, with no
 * dispatch needed.
 */
package unnamed;

public abstract class DispatchedTaskBase {
    public final TaskContext context;
    public final TaskContinuation continuation;

    public DispatchedTaskBase(TaskContext context, TaskContinuation continuation) {
        this.context = context;
        this.continuation = continuation;
    }

    public boolean isDispatchNeeded() {
        return false;
    }
}
