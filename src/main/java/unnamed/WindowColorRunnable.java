/*
 * Colours MainActivity's status bar: the accent colour while an adapter is connected, the
 * not-connected colour otherwise.
 */
package unnamed;

import android.view.Window;

import com.cysania.usbdisplay.MainActivity;

/**
 * Fixes the connection flag and both colours when it is built, so running it later applies that
 * choice even if the connection has changed since.
 */
public final class WindowColorRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean connected;
    public final Window window;
    public final int colorTransparent;
    public final int colorAccent;

    public WindowColorRunnable(MainActivity activity, boolean connected, Window window, int colorTransparent, int colorAccent) {
        this.activity = activity;
        this.connected = connected;
        this.window = window;
        this.colorTransparent = colorTransparent;
        this.colorAccent = colorAccent;
    }

    @Override
    public void run() {
        // Only the flag picks the colour: every disconnected state gets colorTransparent.
        window.setStatusBarColor(connected ? colorAccent : colorTransparent);
    }
}
