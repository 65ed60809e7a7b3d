/*
 * Platform-version helpers of the service: the encoder performance it looks for, and entering
 * the foreground as a connected-device service.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.media.MediaCodecInfo;

public final class PerformanceHelper {
    /**
     * 1080p at 60 frames per second, the stream the adapter is driven with.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint getTargetPerformancePoint() {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1920, 1080, 60);
    }

    /**
     * Android 10 and later: startForeground with the connectedDevice type the manifest declares.
     */
    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}
