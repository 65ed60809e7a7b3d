/*
 * Reflective handles for recreating an activity on API 26 and 27 without leaving the old instance
 * unstopped: the main-thread handler, the Activity fields holding its ActivityThread (mainThreadField)
 * and its token (tokenField), ActivityThread's performStopActivity in its three- and two-parameter
 * forms, and (API 26 and 27 only) requestRelaunchActivity (relaunchActivityMethod). A handle that cannot be found
 * is null.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class ActivityRecreator {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Class activityThreadClass = findClass("android.app.ActivityThread");
    public static final Field mainThreadField = findField("mMainThread");
    public static final Field tokenField = findField("mToken");
    public static final Method stopActivityMethod = findMethod("performStopActivity", IBinder.class, boolean.class, String.class);
    public static final Method stopActivityLegacyMethod = findMethod("performStopActivity", IBinder.class, boolean.class);
    public static final Method relaunchActivityMethod = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27
            ? findMethod("requestRelaunchActivity", IBinder.class, List.class, List.class, int.class, boolean.class,
            Configuration.class, Configuration.class, boolean.class, boolean.class)
            : null;

    private static Class findClass(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field findField(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method findMethod(String name, Class... parameterTypes) {
        if (activityThreadClass == null) {
            return null;
        }
        try {
            Method found = activityThreadClass.getDeclaredMethod(name, parameterTypes);
            found.setAccessible(true);
            return found;
        } catch (Throwable t) {
            return null;
        }
    }
}
