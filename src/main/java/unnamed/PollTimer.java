/*
 * Pause of UsbDisplayDriver's interrupt reader (DispatchRunnable kind 9) after each reply it
 * handles. The code gives no length, so it is none, as in the layout-2 reader.
 */
package unnamed;

public final class PollTimer {
    public long interval;

    public final long getInterval() {
        return interval;
    }
}
