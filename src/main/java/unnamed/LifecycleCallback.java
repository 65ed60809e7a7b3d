/*
 * Watches the activity being recreated. When the old instance has been destroyed without having
 * started again and is then paused, it queues ActivityThread's performStopActivity for the token
 * being recreated, so that instance gets its onStop. RecreateTask 1 sets the token.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public final class LifecycleCallback implements Application.ActivityLifecycleCallbacks {
    public Activity activity;
    public final int targetHashCode;
    public Object token;
    public boolean started;
    public boolean destroyed;
    public boolean stopQueued;

    public LifecycleCallback(Activity activity) {
        this.activity = activity;
        this.targetHashCode = activity.hashCode();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (this.activity == activity) {
            started = true;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
            destroyed = true;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (destroyed && !stopQueued && !started && token != null && queueStop(activity)) {
            stopQueued = true;
            token = null;
        }
    }

    private boolean queueStop(Activity activity) {
        try {
            final Object recreatingToken = token;
            if (ActivityRecreator.tokenField.get(activity) != recreatingToken || activity.hashCode() != targetHashCode) {
                return false;
            }
            final Object activityThread = ActivityRecreator.mainThreadField.get(activity);
            ActivityRecreator.mainHandler.postAtFrontOfQueue(() -> {
                try {
                    if (ActivityRecreator.stopActivityMethod != null) {
                        ActivityRecreator.stopActivityMethod.invoke(activityThread, recreatingToken, false, "AppCompat recreation");
                    } else {
                        ActivityRecreator.stopActivityLegacyMethod.invoke(activityThread, recreatingToken, false);
                    }
                } catch (Throwable t) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t);
                }
            });
            return true;
        } catch (Throwable t) {
            Log.e("ActivityRecreator", "Exception while fetching field values", t);
            return false;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
