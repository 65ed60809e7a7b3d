/*
 * Global list of the app's open activities. MainActivity adds itself on creation and
 * ActivityLifecycleTracker removes an activity when it is destroyed.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class ActivityRegistry {
    public static ActivityRegistry instance;

    public final List<Activity> activities = new ArrayList<>();
}
