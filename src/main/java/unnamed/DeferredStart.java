/*
 * Starts the adapter's bring-up thread (workerThread) once. Kind 1 is posted by DeviceService 100 ms
 * after the connection opened; kind 0 is the adapter's one-second tick, which starts it as soon
 * as the connection is open if nothing has yet.
 */
package unnamed;

public final class DeferredStart implements Runnable {
    public final BaseSmiAdapter adapter;
    public final int kind;

    public DeferredStart(BaseSmiAdapter adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public void run() {
        Thread worker = adapter.workerThread;
        if (worker == null) {
            return;
        }
        if (kind == 0) {
            UsbTransfer connection = adapter.usbConnection;
            if (connection == null || !connection.isOpen()) {
                return;
            }
        }
        // Both kinds may run at once (main looper and the adapter's executor); a thread starts once.
        synchronized (worker) {
            if (worker.getState() == Thread.State.NEW) {
                worker.start();
            }
        }
    }
}
