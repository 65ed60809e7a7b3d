/*
 * Hands one frame acknowledgement to the encoder's DeviceCallback. Kind tells where it came from
 * (0 UsbDisplayDriver, 1 SmiUsbAdapter, 2 SmiUsbAdapter's frame 0); each frees a slot the same way.
 * Built with a Runnable instead, it is a Choreographer callback that runs it on the next frame.
 */
package unnamed;

import android.view.Choreographer;

import java.util.function.Consumer;

public final class FrameCallback implements Consumer<DeviceCallback>, Choreographer.FrameCallback {
    public final Integer frame;
    public final int kind;
    /**
     * Choreographer role (ActionRunnable kind 1): the runnable run on the next frame.
     */
    public final Runnable frameRunnable;

    public FrameCallback(Integer frame, int kind) {
        this.frame = frame;
        this.kind = kind;
        this.frameRunnable = null;
    }

    public FrameCallback(Runnable frameRunnable, int kind) {
        this.frame = null;
        this.kind = kind;
        this.frameRunnable = frameRunnable;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        frameRunnable.run();
    }

    @Override
    public final void accept(DeviceCallback callback) {
        callback.onFrameDone(frame);
    }
}
