/*
 * Hands out each saved-state bundle once per key and keeps a registry of state providers keyed by
 * name.
 */
package unnamed;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistry;

public final class SavedStateHelper {

    public boolean isReady;
    public boolean wasRestored;
    public Object registry;
    public Object savedState;
    /**
     * Returns the bundle saved under the key and removes it, so a second call for the same key
     * gets null. Once no entries remain, savedState is dropped to null. Before wasRestored is set,
     * the reporter is called instead and null is returned if it returns.
     */
    public Bundle consumeRestoredStateForKey(String key) {
        if (wasRestored) {
            if (((Bundle) savedState) != null) {
                Bundle bundle = ((Bundle) savedState).getBundle(key);
                if (((Bundle) savedState) != null) {
                    ((Bundle) savedState).remove(key);
                }
                if (((Bundle) savedState) == null || !((Bundle) savedState).isEmpty()) {
                    return bundle;
                }
                savedState = null;
                return bundle;
            }
        } else {
            CrashReporter.reportIllegalState("You can consumeRestoredStateForKey only after super.onCreate of corresponding component");
        }
        return null;
    }

    public void registerSavedStateProvider(String key, SavedStateRegistry.SavedStateProvider provider) {
        // putIfAbsent keeps the first provider; a duplicate key leaves that provider in place and
        // reports an illegal argument.
        SavedStateRegistry.SavedStateProvider existing = (SavedStateRegistry.SavedStateProvider) ((SafeLinkedMap) registry).putIfAbsent(key, provider);
        if (existing == null) {
            return;
        }
        CrashReporter.reportIllegalArgument("SavedStateProvider with the given key is already registered");
    }
}
