/*
 * The ScreenEncoder's listener on its adapter (callbackRef). A frame the adapter has shown frees
 * one encode slot; a lost frame or monitors coming back on ask the H.264 codec for a key frame.
 */
package unnamed;

import android.media.MediaCodec;
import android.os.Bundle;

public final class DeviceCallback {
    public final ScreenEncoder encoder;

    public DeviceCallback(ScreenEncoder encoder) {
        this.encoder = encoder;
    }

    /**
     * Releases one slot permit, never above encodeSlots: a split frame is acknowledged twice and
     * failed frames are acknowledged by the encoder itself.
     */
    public final void onFrameDone(Integer frame) {
        ScreenEncoder encoder = this.encoder;
        if (encoder.isEncodeAllowed() && encoder.slotSemaphore.availablePermits() < encoder.encodeSlots) {
            encoder.slotSemaphore.release();
        }
    }

    public final void requestSyncFrame() {
        MediaCodec codec = encoder.encoder;
        if (codec != null) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            try {
                codec.setParameters(params);
            } catch (IllegalStateException e) {
                ScreenEncoder.log("request sync frame: " + e.getMessage());
            }
        }
    }
}
