/*
 * Timer task that ends MainActivity's "press back again to exit" window.
 */
package unnamed;

import com.cysania.usbdisplay.MainActivity;

import java.util.TimerTask;

public final class ExitResetTask extends TimerTask {
    public final MainActivity activity;

    public ExitResetTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.exitPressed = false;
    }
}
