/*
 * Callback of the encoder's virtual display; it only logs the display's state changes.
 */
package unnamed;

import android.hardware.display.VirtualDisplay;

public final class VirtualDisplayCallback extends VirtualDisplay.Callback {
    @Override
    public final void onPaused() {
        ScreenEncoder.log("virtual display paused");
    }

    @Override
    public final void onResumed() {
        ScreenEncoder.log("virtual display resumed");
    }

    @Override
    public final void onStopped() {
        ScreenEncoder.log("virtual display stopped");
    }
}
