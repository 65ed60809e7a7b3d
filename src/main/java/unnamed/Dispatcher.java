/*
 * Runs blocks on some thread or queue. dispatchYield is for a block that gives way to others; it
 * dispatches the same way unless overridden.
 */
package unnamed;

public abstract class Dispatcher implements DispatchContext {
    public abstract void dispatch(DispatchContext context, Runnable block);

    public void dispatchYield(DispatchContext context, Runnable block) {
        dispatch(context, block);
    }
}
