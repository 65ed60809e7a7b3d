/*
 * Runs half a second after the encoder became ready or was resized for new monitors, and ends that
 * monitor change: kinds 0 and 2 clear monitorChanged, 1 and 3 clear modeChanged, any other kind
 * clears both.
 */
package unnamed;

public final class DelayedTask implements Runnable {
    public final int kind;

    public DelayedTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            case 2:
                BaseSmiAdapter.monitorChanged = false;
                return;
            case 1:
            case 3:
                BaseSmiAdapter.modeChanged = false;
                return;
            default:
                BaseSmiAdapter.monitorChanged = false;
                BaseSmiAdapter.modeChanged = false;
        }
    }
}
