/*
 * Tells the encoder that the monitors are back on, so it sends a sync frame they can start from.
 */
package unnamed;

import java.util.function.Consumer;

public final class MonitorStatusConsumer implements Consumer<DeviceCallback> {

    @Override
    public final void accept(DeviceCallback callback) {
        callback.requestSyncFrame();
    }
}
