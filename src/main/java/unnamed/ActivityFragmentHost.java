/*
 * Fragment host of a BaseActivity: the activity and the fragment manager of its fragments.
 */
package unnamed;

import android.app.Activity;

public final class ActivityFragmentHost {
    public final Activity activity;
    public final HostFragmentManager manager;

    public ActivityFragmentHost(Activity activity, HostFragmentManager manager) {
        this.activity = activity;
        this.manager = manager;
    }
}
