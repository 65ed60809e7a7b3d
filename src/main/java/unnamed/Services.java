/*
 * Looks up system services by class.
 */
package unnamed;

import android.content.Context;

public final class Services {
    public static <T> T getSystemService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }
}
