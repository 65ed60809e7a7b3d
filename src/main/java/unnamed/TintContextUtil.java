/*
 * Prepares a widget's context for tinting. Wrapping was needed only before API 21; from the app's
 * minimum API 26 the context is used as it is.
 */
package unnamed;

import android.content.Context;

public final class TintContextUtil {
    public static Context prepare(Context context) {
        return context;
    }
}
