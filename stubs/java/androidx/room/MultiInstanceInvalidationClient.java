/*
 * Stand-in for Room's MultiInstanceInvalidationClient: the client of the invalidation service
 * shared by several instances of one database, with the tracker it reports to.
 */
package androidx.room;

public class MultiInstanceInvalidationClient {
    public final InvalidationTracker invalidationTracker;

    public MultiInstanceInvalidationClient(InvalidationTracker invalidationTracker) {
        this.invalidationTracker = invalidationTracker;
    }
}
