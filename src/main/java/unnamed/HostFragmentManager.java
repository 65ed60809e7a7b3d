/*
 * Fragment manager of an activity's fragment host; DialogTransaction commits through it.
 */
package unnamed;

import androidx.fragment.app.FragmentManager;

public final class HostFragmentManager {
    public final FragmentManager fragments;

    public HostFragmentManager(FragmentManager fragments) {
        this.fragments = fragments;
    }
}
