/*
 * Two roles share this name. As an event filter it says whether an event is skipped. As a
 * dependent of an AbstractNotifier it is notified, with that notifier as argument, once the notifier
 * has its result; by default it does nothing then.
 */
package unnamed;

public interface Listener {
    boolean shouldSkip(Event event);

    default void notify(AbstractNotifier notifier) {
    }
}
