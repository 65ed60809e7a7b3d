/*
 * Two roles under one name: the base of the window insets controllers (light status/navigation bar
 * icons) used by the system-bar stylers, and a static logger of caught exceptions.
 */
package unnamed;

import android.util.Log;

public abstract class CrashLogger {
    public abstract void setLightStatusBars(boolean light);

    public abstract void setLightNavigationBars(boolean light);

    public static void report(Throwable t) {
        Log.e("CrashLogger", "caught", t);
    }

    public static void log(Throwable t) {
        Log.e("CrashLogger", "caught", t);
    }

    /**
     * Called by UsbDisplayDriver before it builds a command packet; the code shows no work for it.
     */
    public static void prepare() {
    }
}
