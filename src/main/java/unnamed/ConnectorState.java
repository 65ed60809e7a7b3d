/*
 * State of one monitor slot: enabled while a monitor is on it, ready once the adapter has
 * finished its bring-up. The main screen counts a slot only when both are true.
 */
package unnamed;

public final class ConnectorState {
    public boolean enabled;
    public boolean ready;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
