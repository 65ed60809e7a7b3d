/*
 * Builds a dispatched task from a context and continuation, and always reports that dispatch is
 * needed.
 */
package unnamed;

public final class ImmediateTask extends DispatchedTaskBase {
    @Override
    public final boolean isDispatchNeeded() {
        return true;
    }

    public ImmediateTask(TaskContext context, TaskContinuation continuation) {
        super(context, continuation);
    }
}
