/*
 * Stand-in for the phone's USB permission dialog under Robolectric: Robolectric's UsbManager
 * shadow (device list, grants, openDevice) plus requestPermission, which keeps the app's request
 * until AdapterPlug.answerPermission gives the user's answer.
 */
package standin;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbManagerShadow extends ShadowUsbManager {
    static UsbDevice permissionDevice;
    static PendingIntent permissionIntent;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        permissionDevice = device;
        permissionIntent = pendingIntent;
    }

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        permissionDevice = null;
        permissionIntent = null;
        AdapterPlug.reset();
    }
}
