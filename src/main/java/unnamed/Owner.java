/*
 * Owner of an event listener, to which DispatchTask delivers events later.
 */
package unnamed;

public class Owner {
    public EventListener listener;

    public Owner(EventListener listener) {
        this.listener = listener;
    }

    public interface EventListener {
        void onEvent(int code, Object data);
    }
}
