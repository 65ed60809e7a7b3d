/*
 * Parameters a Factory builds a Component from: context, name, callback and two options.
 */
package unnamed;

import android.content.Context;

/**
 * Carries the same five final fields, with the same names and types, as ComponentImpl, so a
 * component can be built by passing each field straight across; the constructor stores its
 * arguments unchecked.
 */
public final class ComponentParams {
    public final Context context;
    public final String name;
    public final Object callback;
    public final boolean useNoBackupDirectory;
    public final boolean allowDataLossOnRecovery;

    public ComponentParams(Context context, String name, Object callback, boolean useNoBackupDirectory, boolean allowDataLossOnRecovery) {
        this.context = context;
        this.name = name;
        this.callback = callback;
        this.useNoBackupDirectory = useNoBackupDirectory;
        this.allowDataLossOnRecovery = allowDataLossOnRecovery;
    }
}
