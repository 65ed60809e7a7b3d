/*
 * Stand-in for the callback of Room's MultiInstanceInvalidationClient (an anonymous class there,
 * a top-level class of that name here, as DispatchRunnable imports it), with only the
 * lambda that DispatchRunnable kind 3 calls: notifyInvalidated reports tables invalidated by another
 * instance to the client's tracker.
 */
package androidx.room;

public final class MultiInstanceInvalidationClient$callback$1 {
    public static void notifyInvalidated(MultiInstanceInvalidationClient client, String[] tables) {
        client.invalidationTracker.notifyObserversByTableNames(tables);
    }
}
