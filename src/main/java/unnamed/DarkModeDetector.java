/*
 * Tells from the resources' configuration whether the system is in dark (night) mode.
 */
package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class DarkModeDetector {
    public static final DarkModeDetector DEFAULT = new DarkModeDetector();

    public Object invoke(Resources resources) {
        return (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
