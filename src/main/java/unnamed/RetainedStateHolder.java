/*
 * View model that keeps retained state across configuration changes; it knows whether that state
 * is saved automatically.
 */
package unnamed;

import androidx.lifecycle.ViewModel;

public final class RetainedStateHolder extends ViewModel {
    public final boolean stateAutomaticallySaved;

    public RetainedStateHolder(boolean stateAutomaticallySaved) {
        this.stateAutomaticallySaved = stateAutomaticallySaved;
    }
}
