/*
 * View model that keeps retained state across configuration changes; it knows whether that state
 * is saved automatically.
 */
package unnamed;

public final class RetainedStateHolder extends nc0 {
    public final boolean stateAutomaticallySaved;

    public RetainedStateHolder(boolean stateAutomaticallySaved) {
        this.stateAutomaticallySaved = stateAutomaticallySaved;
    }
}
