/*
 * Stand-in for Room's InvalidationTracker, with the member ActionRunnable kind 14 calls (the
 * auto-close callback: the database closed, so the tracker must set up again) and the one the
 * multi-instance callback uses to report tables changed by another instance.
 */
package androidx.room;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class InvalidationTracker {
    public volatile boolean initialized;
    public final Set<String> invalidatedTables = new LinkedHashSet<>();

    public void onAutoCloseCallback$room_runtime_release() {
        synchronized (this) {
            initialized = false;
        }
    }

    public void notifyObserversByTableNames(String... tables) {
        synchronized (invalidatedTables) {
            invalidatedTables.addAll(Arrays.asList(tables));
        }
    }
}
