/*
 * Runnable that hands a stored event code and payload to owner.listener.onEvent when run, so the
 * event can be delivered later on another thread.
 */
package unnamed;

public final class DispatchTask implements Runnable {

    public DispatchTask(Owner owner, int code, Object payload) {

        super();
        this.owner = owner;
        this.code = code;
        this.payload = payload;
    }

    @Override
    public final void run() {

        owner.listener.onEvent(code, payload);
    }

    public final Owner owner;
    public final int code;
    public final Object payload;
}
