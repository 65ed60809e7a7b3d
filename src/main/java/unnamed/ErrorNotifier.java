/*
 * Tells the encoder that the adapter reported a failed frame, so its next frame is a sync frame
 * the adapter can decode on its own.
 */
package unnamed;

import java.util.function.Consumer;

public final class ErrorNotifier implements Consumer<DeviceCallback> {

    @Override
    public final void accept(DeviceCallback callback) {
        callback.requestSyncFrame();
    }
}
