/*
 * Runs blocks on some thread or queue. dispatchYield is for a block that gives way to others; it
 * dispatches the same way unless overridden.
 */
package unnamed;

public abstract class Dispatcher implements DialogAction {
    public abstract void dispatch(DialogAction context, Runnable block);

    public void dispatchYield(DialogAction context, Runnable block) {
        dispatch(context, block);
    }
}
