/*
 * Routes broadcasts to a DeviceService according to the type chosen at construction. Type 0
 * handles USB permission results, attach and detach events, and the capture-started and
 * start-screen actions, opening or closing the service's USB session and starting the recorder
 * service. Any other type reacts to screen-off and user-present events by calling setCapturePaused
 * and rebroadcasting them. Every branch reads and changes fields of the shared service
 * (serviceState, captureStarted, capturePaused, recorderIntent, usbSession), so the receiver keeps
 * no state beyond its type and service.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.cysania.usbdisplay.CheckJumpActivity;
import com.cysania.usbdisplay.DeviceBootReceiver;
import com.cysania.usbdisplay.MainActivity;
import com.cysania.usbdisplay.MyApplication;
import com.cysania.usbdisplay.SM77X.R;
import com.cysania.usbdisplay.service.DeviceService;
import com.cysania.usbdisplay.service.ScreenRecorder;

import java.util.Objects;

public final class DeviceReceiver extends BroadcastReceiver {
    public final DeviceService service;
    /**
     * Selects the branch in onReceive: 0 for USB and capture actions, any other value for screen
     * events.
     */
    public final int type;
    public DeviceReceiver(DeviceService service, int type) {
        this.type = type;
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        DeviceService deviceService = this.service;
        switch (this.type) {
            case 0:
                String action = intent.getAction();
                UsbManager usbManager = (UsbManager) this.service.getSystemService(Context.USB_SERVICE);
                Log.d("deviceBroadcastReceiver", "---->onReceive " + action);
                if ("com.cysania.usbdisplay.SM77X.USB_PERMISSION".equals(action)) {
                    // Serializes permission results arriving at this receiver instance, so that
                    // two grants are not both checked against isDeviceReady before either has
                    // opened the device.
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra("device");
                        if (intent.getBooleanExtra("permission", false)) {
                            // A grant for an already-ready device is ignored rather than reopening
                            // the session.
                            if (usbDevice != null && !deviceService.isDeviceReady()) {
                                DeviceService.startSmiDevice(deviceService, usbDevice);
                            }
                        } else {
                            deviceService.stopForeground(1);
                            // An intent with no permission extra at all is treated differently
                            // from an explicit denial, which is only logged.
                            if (!intent.hasExtra("permission")) {
                                DeviceService.logD("Get empty Intent!");
                                // retry a limited number of times by asking the boot receiver to restart the service
                                if (deviceService.serviceState < 2) {
                                    // serviceState counts resets: starting at 0, two empty intents
                                    // raise it to 1 and then 2, and a third one falls through to
                                    // the toast instead.
                                    deviceService.serviceState++;
                                    Intent resetIntent = new Intent("com.cysania.usbdisplay.RESET_SERVICE");
                                    resetIntent.setComponent(new ComponentName(deviceService.getPackageName(), DeviceBootReceiver.class.getName()));
                                    deviceService.sendBroadcast(resetIntent);
                                } else {
                                    ToastHelper.show(deviceService.getApplicationContext(), deviceService.getResources().getString(R.string.usb_notifaction));
                                }
                            } else {
                                Log.w("DeviceService", "--> EXTRA_PERMISSION_GRANTED Denied");
                            }
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice usbDevice = intent.getParcelableExtra("device");
                    // Detach events for devices with any other vendor ID are ignored and leave the
                    // session open.
                    if (usbDevice != null && usbDevice.getVendorId() == 2316) {
                        DeviceService.logD("USB DETACHED");
                        deviceService.closeUsbSession();
                        deviceService.stopForeground(1);
                    }
                } else if ("com.cysania.usbdisplay.SM77X.ACTION_USB_DEVICE_ATTACHED".equals(action)) {
                    UsbDevice usbDevice = intent.getParcelableExtra("device");
                    // A missing device only produces this warning; the next check then skips all
                    // further handling.
                    if (usbDevice == null) {
                        Log.w("DeviceService", "Multi-card is not currently supported");
                    }
                    if (usbDevice != null) {
                        // Without permission the branch only logs the device; no permission
                        // request is made here.
                        if (usbManager.hasPermission(usbDevice)) {
                            if (usbDevice.getVendorId() == 2316) {
                                if (!deviceService.isDeviceReady()) {
                                    DeviceService.startSmiDevice(deviceService, usbDevice);
                                    ServiceCallbacks callbacks = deviceService.callbacks;
                                    // The cast chain requires callbacks.connectionImpl to be a
                                    // ServiceConnectionImpl whose owner is a MainActivity, or a
                                    // ClassCastException is thrown.
                                    if (callbacks != null) {
                                        ((MainActivity) ((ServiceConnectionImpl) callbacks.connectionImpl).owner).refreshUi();
                                    }
                                } else {
                                    UsbTransfer connection = ((BaseSmiAdapter) deviceService.usbSession.adapter).usbConnection;
                                    // When the adapter has no connection the ID becomes -1, so any
                                    // attached device counts as different and the session is
                                    // reopened.
                                    if (usbDevice.getDeviceId() == (connection != null ? connection.deviceId : -1)) {
                                        DeviceService.logD("The device has been connected ");
                                    } else {
                                        deviceService.closeUsbSession();
                                        // Closing, waiting one second and reopening blocks the
                                        // thread that runs onReceive for that whole second.
                                        SystemClock.sleep(1000);
                                        DeviceService.startSmiDevice(deviceService, usbDevice);
                                        ServiceCallbacks callbacks = deviceService.callbacks;
                                        if (callbacks != null) {
                                            ((MainActivity) ((ServiceConnectionImpl) callbacks.connectionImpl).owner).refreshUi();
                                        }
                                    }
                                }
                            }
                        } else {
                            DeviceService.logD("No permission on " + usbDevice.getProductName());
                            DeviceService.logD("Device info: " + usbDevice);
                        }
                    }
                } else if ("com.cysania.usbdisplay.SM77X.ACTION_CAPTURE_STARTED".equals(action)) {
                    DeviceService.logD("ACTION_CAPTURE_STARTED");
                    deviceService.captureStarted = true;
                    // The worker runs at priority 10, the highest Java thread priority, separately
                    // from the receiver's thread.
                    Thread thread = new Thread(new ActionRunnable(11, this));
                    thread.setPriority(10);
                    thread.start();
                    deviceService.capturePaused = true;
                    Intent jumpIntent = new Intent(MyApplication.instance.getApplicationContext(), CheckJumpActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // service context, not from an activity.
                    jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    deviceService.startActivity(jumpIntent);
                } else if ("com.cysania.usbdisplay.SM77X.ACTION_START_SCREEN".equals(action)) {
                    DeviceService.logD("ACTION_START_SCREEN");
                    ToastHelper.show(MyApplication.instance.getApplicationContext(), deviceService.getString(R.string.charingToast));
                    deviceService.recorderIntent = new Intent(MyApplication.instance.getApplicationContext(), ScreenRecorder.class);
                    // The capture result received here is passed on unchanged under the same
                    // "result" key for ScreenRecorder to read.
                    deviceService.recorderIntent.putExtra("result", (CaptureResult) intent.getParcelableExtra("result"));
                    deviceService.recorderIntent.setAction("com.cysania.usbdisplay.SM77X.ACTION_CAPTURE_REQUEST_GRANTED");
                    deviceService.startForegroundService(deviceService.recorderIntent);
                    // Binding with flags 0 does not create the service, so it relies on the
                    // startForegroundService call above having started it.
                    deviceService.bindService(deviceService.recorderIntent, deviceService.screenConnection, 0);
                } else {
                    Log.w("DeviceService", "Unknown intent action");
                }
                // Returning here keeps type 0 from falling through into the screen-event handling
                // below.
                return;
            default:
                // Screen events are ignored entirely while no device is ready.
                if (deviceService.isDeviceReady()) {
                    if (Objects.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
                        DeviceService.logD("ACTION_SCREEN_OFF");

                        deviceService.setCapturePaused(false);

                        // This broadcast has no package set, unlike "RefreshUI" below, which is
                        // limited to this app's package.
                        deviceService.sendBroadcast(new Intent("_ACTION_SCREEN_OFF"));
                    } else if (Objects.equals(intent.getAction(), Intent.ACTION_USER_PRESENT)) {
                        DeviceService.logD("ACTION_USER_PRESENT");
                        // captureStarted is set in the capture-started branch, so capture is
                        // started at most once from here.
                        if (!deviceService.captureStarted) {
                            deviceService.startCapture();
                        }

                        deviceService.setCapturePaused(true);

                        deviceService.sendBroadcast(new Intent("RefreshUI").setPackage(deviceService.getPackageName()));
                        deviceService.sendBroadcast(new Intent("_ACTION_SCREEN_ON"));
                    } else if (Objects.equals(intent.getAction(), Intent.ACTION_SCREEN_ON)) {
                        // Screen-on alone only logs; the capture and UI work waits for
                        // user-present, which arrives after the keyguard is dismissed.
                        DeviceService.logD("ACTION_SCREEN_ON");
                    }
                }
        }
    }
}
