/*
 * Process-wide activity lifecycle callbacks registered by MyApplication. The only job is to drop a
 * destroyed activity from ActivityRegistry, which MainActivity adds itself to in onCreate.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (ActivityRegistry.class) {
            if (ActivityRegistry.instance != null) {
                ActivityRegistry.instance.activities.remove(activity);
            }
        }
    }
}
