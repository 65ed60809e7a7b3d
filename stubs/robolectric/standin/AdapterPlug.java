/*
 * Stand-in for the phone's side of plugging the USB display adapter in, under Robolectric: it
 * shows a SmiAdapterStandIn as the phone shows the real one (a UsbDevice 0x90C/0x770 with one
 * vendor interface, alternate setting 1, holding bulk OUT commands, bulk OUT frames and bulk IN),
 * lists it in UsbManager, sends the system's attach broadcast and, once the user lets the app open
 * it, starts the app's activity that asks for attached devices; unplugging sends the detach
 * broadcast. A firmware image makes the adapter restart: it leaves the bus and a second later is
 * plugged in again, as a new device. It also gives the user's answer to the app's USB permission
 * request. Started activities are left to the host to run.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdapterPlug {
    private static final Map<String, SmiAdapterStandIn> plugged = new ConcurrentHashMap<>();
    private static int nextAddress = 2;

    private AdapterPlug() {
    }

    /** The stand-in plugged in as this device, or null once it is unplugged. */
    static SmiAdapterStandIn pluggedIn(UsbDevice device) {
        return device == null ? null : plugged.get(device.getDeviceName());
    }

    static void reset() {
        plugged.clear();
        nextAddress = 2;
    }

    /**
     * Plugs the adapter in. With permission the user has let the app open it from the system's
     * dialog, which grants the device and starts the app's activity for it; without, the dialog
     * was dismissed and the app must ask when it runs.
     */
    public static UsbDevice plug(Context context, SmiAdapterStandIn adapter, boolean permission) {
        UsbDevice device = usbDevice(adapter, String.format("/dev/bus/usb/001/%03d", nextAddress++));
        plugged.put(device.getDeviceName(), adapter);
        adapter.restart = () -> {
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> unplug(context, device));
            main.postDelayed(() -> plug(context, adapter, permission), 1000);
        };
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(usbManager)).addOrUpdateUsbDevice(device, permission);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        context.sendBroadcast(attached);
        if (permission)
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(attached, 0))
                context.startActivity(new Intent(attached).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return device;
    }

    public static void unplug(Context context, UsbDevice device) {
        plugged.remove(device.getDeviceName());
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(usbManager)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The device the adapter is plugged in as, or null while it is not plugged in. */
    public static UsbDevice deviceOf(Context context, SmiAdapterStandIn adapter) {
        for (UsbDevice device : ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().values())
            if (plugged.get(device.getDeviceName()) == adapter)
                return device;
        return null;
    }

    /** The user's answer to the app's pending USB permission request; false when none is pending. */
    public static boolean answerPermission(Context context, boolean allow) throws PendingIntent.CanceledException {
        PendingIntent request = UsbManagerShadow.permissionIntent;
        UsbDevice device = UsbManagerShadow.permissionDevice;
        if (request == null)
            return false;
        UsbManagerShadow.permissionIntent = null;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (allow)
            ((ShadowUsbManager) Shadow.extract(usbManager)).addOrUpdateUsbDevice(device, true);
        request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
        return true;
    }

    /** Whether the app's USB permission request waits for the user's answer. */
    public static boolean permissionAsked() {
        return UsbManagerShadow.permissionIntent != null;
    }

    /** The adapter as the phone's USB host shows it. */
    static UsbDevice usbDevice(SmiAdapterStandIn adapter, String name) {
        int packet = adapter.maxPacketSize;
        UsbInterface vendorInterface = new UsbInterface(0, 1, "SMIC", 0xFF, 0, 0);
        vendorInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(SmiAdapterStandIn.EP_COMMANDS, 2, packet, 0),
                new UsbEndpoint(SmiAdapterStandIn.EP_FRAMES, 2, packet, 0),
                new UsbEndpoint(SmiAdapterStandIn.EP_IN, 2, packet, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(new Parcelable[]{vendorInterface});
        return new UsbDevice.Builder(name, SmiAdapterStandIn.VENDOR_ID, SmiAdapterStandIn.PRODUCT_ID, 0, 0, 0,
                null, "USB Display Adapter", "1.00", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
    }
}
