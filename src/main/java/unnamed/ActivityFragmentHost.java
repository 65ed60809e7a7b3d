/*
 * Fragment host of a BaseActivity: holds the fragment manager of its fragments.
 */
package unnamed;

public final class ActivityFragmentHost {
    public final HostFragmentManager manager;

    public ActivityFragmentHost(HostFragmentManager manager) {
        this.manager = manager;
    }
}
