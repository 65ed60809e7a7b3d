/*
 * The Component a Factory makes, keeping the parameters it was made from.
 */
package unnamed;

import android.content.Context;

/**
 * Stores the five constructor arguments in final fields exactly as given, with no null or range
 * checks, so a null context, name or callback is kept and the settings cannot change once the
 * object exists.
 */
public final class ComponentImpl implements Component {
    public final Context context;
    public final String name;
    public final Object callback;
    public final boolean useNoBackupDirectory;
    public final boolean allowDataLossOnRecovery;

    public ComponentImpl(Context context, String name, Object callback, boolean useNoBackupDirectory, boolean allowDataLossOnRecovery) {
        this.context = context;
        this.name = name;
        this.callback = callback;
        this.useNoBackupDirectory = useNoBackupDirectory;
        this.allowDataLossOnRecovery = allowDataLossOnRecovery;
    }
}
