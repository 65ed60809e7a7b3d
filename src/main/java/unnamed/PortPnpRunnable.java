/*
 * Monitor-plug jobs of a SmiUsbAdapter. Kind 0 runs once, a second after the heartbeat is on: it
 * lets monitor notifications through (active) and handles the current port table on the adapter's
 * looper. Kind 1 runs while the encoder waits for its first monitors: it sizes the encoder to the
 * chosen mode (1920x1080 when none), marks it ready and wakes waitForReady.
 */
package unnamed;

import android.util.Size;

public final class PortPnpRunnable implements Runnable {
    public final SmiUsbAdapter adapter;
    public final int kind;

    public PortPnpRunnable(SmiUsbAdapter adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SmiUsbAdapter adapter = this.adapter;
        if (kind == 0) {
            adapter.active = true;
            adapter.mainHandler.removeCallbacks(adapter.portUpdateTask);
            adapter.mainHandler.post(adapter.portUpdateTask);
            return;
        }
        synchronized (adapter.ready) {
            ScreenEncoder encoder = adapter.screenEncoder;
            if (encoder != null) {
                if (adapter.width != 0 && adapter.height != 0) {
                    encoder.videoSize = new Size(adapter.width, adapter.height);
                } else {
                    encoder.videoSize = new Size(1920, 1080);
                }
                adapter.ready.set(true);
                adapter.ready.notify();
                adapter.handler.postDelayed(new DelayedTask(5), 500L);
            }
        }
    }
}
