/*
 * Runs one of four jobs on a UsbDisplayDriver, chosen by the mode given at construction. Mode 0
 * sends a heartbeat when the link has been quiet for over two seconds, mode 1 refreshes monitor
 * status, and mode 2 updates the firmware if a device is attached. Any other mode performs start-up: it logs
 * the device, picks a resolution and render mode, and then either starts the bulk read thread, or
 * sends power, frame index, render, volume, heartbeat and version commands before starting the
 * read thread.
 */
package unnamed;

import android.os.Build;
import android.util.Log;

public final class UsbDeviceTask implements Runnable {
    /**
     * 0 sends a heartbeat, 1 updates the monitor, 2 updates the firmware, and any other value runs start-up.
     */
    public final int mode;
    public final UsbDisplayDriver owner;

    public UsbDeviceTask(UsbDisplayDriver owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        UsbDisplayDriver driver = this.owner;
        switch (this.mode) {
            case 0:
                // Only acts while heartbeats are active; the start-up branch clears this flag.
                if (driver.heartbeatActive) {
                    UsbTransfer usbTransfer = driver.usbConnection;
                    // Compared with the transfer's last activity time in wall-clock milliseconds,
                    // so any traffic within the last 2000 ms suppresses the heartbeat.
                    if (System.currentTimeMillis() - usbTransfer.lastTransferTime > 2000) {
                        driver.sendSimpleControl(CommandCode.NOTIFICATION_CLIENT_HEARTBEAT, 0);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                driver.handlePortPnp();
                return;
            case 2:
                if (driver.usbDevice == null) {
                    // Without a device, an error is dispatched through MessageBus and no update
                    // is attempted.
                    MessageBus.post(130, "USB Device isn't connected", AppConfig.serviceCallbacks);
                    return;
                }
                try {
                    driver.updateFirmware();
                    return;
                } catch (InterruptedException e) {
                    CrashLogger.log(e);
                    CrashReporter.report(e);
                    return;
                }
            default:
                if (driver.usbDevice != null) {
                    // readType 2 is logged as bulk read and 3 as interrupt read; any other value
                    // is logged as None and skips both setup paths below.
                    Log.d(UsbDisplayDriver.class.getSimpleName(), "USBReadType: " + (driver.readType == 2 ? "BulkRead" : driver.readType == 3 ? "InterruptRead" : "None"));
                    // Heartbeats stop here; mode 0 tasks do nothing until heartbeatActive is set
                    // again.
                    driver.heartbeatActive = false;
                    String manufacturer = Build.MANUFACTURER;
                    Log.d(UsbDisplayDriver.class.getSimpleName(), "MANUFACTURER --- name : " + manufacturer + " Android API Level: " + Build.VERSION.SDK_INT);
                    String model = Build.MODEL;
                    Log.d(UsbDisplayDriver.class.getSimpleName(), "MODEL : " + model);
                    // Render mode defaults to 2. It becomes 3, with a capped resolution, when
                    // algorithmMode is 2 or the manufacturer or model matches one of the listed
                    // strings. The checks run in that order, so only the first match sets the
                    // resolution.
                    int renderMode = 2;
                    if (ScreenEncoder.algorithmMode == 2) {
                        BaseSmiAdapter.setResolution(DisplayMode.MAX_HD_MODE);
                        renderMode = 3;
                    } else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
                        BaseSmiAdapter.setResolution(DisplayMode.MAX_FHD_MODE);
                        renderMode = 3;
                    } else if (model.equalsIgnoreCase("PACM00")) {
                        BaseSmiAdapter.setResolution(DisplayMode.MAX_FHD_MODE);
                        renderMode = 3;
                    }
                    BaseSmiAdapter.algorithmMode = renderMode;
                    // Bulk reads only set bulkReadMode and start the read thread; none of the
                    // control commands are sent.
                    if (driver.readType == 2) {
                        driver.bulkReadMode = true;
                        // isAlive keeps a thread that is already running from being started a
                        // second time.
                        if (!driver.readThread.isAlive()) {
                            driver.readThread.start();
                        }
                    } else if (driver.readType == 3) {
                        // This branch differs from the other one only in that render-on is sent
                        // whenever AlgorithmSupport.isMode accepts algorithmMode and 3; the other
                        // branch also requires algorithmMode other than 4.
                        if (manufacturer.equalsIgnoreCase("samsung")) {
                            Log.d(UsbDisplayDriver.class.getSimpleName(), "CONTROL_SET_DEVICE_POWER_STATUS");
                            driver.sendSimpleControl(CommandCode.CONTROL_SET_DEVICE_POWER_STATUS, 0);
                            Log.d(UsbDisplayDriver.class.getSimpleName(), "CONTROL_ZERO_FRAME_INDEX");
                            driver.sendSimpleControl(CommandCode.CONTROL_ZERO_FRAME_INDEX, 0);
                            if (AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 3)) {
                                Log.d(UsbDisplayDriver.class.getSimpleName(), "CONTROL_VIDEO_RENDER_ON");
                                driver.sendVideoControl(CommandCode.CONTROL_VIDEO_RENDER_ON, 0, 0, 0, (byte) 0);
                            }
                            Log.d(UsbDisplayDriver.class.getSimpleName(), "CONTROL_SET_AUDIO_VOLUME_MAXIMUM");
                            driver.sendSimpleControl(CommandCode.CONTROL_SET_AUDIO_VOLUME_MAXIMUM, 0);
                        } else {
                            Log.d(UsbDisplayDriver.class.getSimpleName(), "CONTROL_SET_DEVICE_POWER_STATUS");
                            driver.sendSimpleControl(CommandCode.CONTROL_SET_DEVICE_POWER_STATUS, 0);
                            Log.d(UsbDisplayDriver.class.getSimpleName(), "CONTROL_ZERO_FRAME_INDEX");
                            driver.sendSimpleControl(CommandCode.CONTROL_ZERO_FRAME_INDEX, 0);
                            if (AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 3)) {
                                if (ScreenEncoder.algorithmMode != 4) {
                                    Log.d(UsbDisplayDriver.class.getSimpleName(), "CONTROL_VIDEO_RENDER_ON");
                                    driver.sendVideoControl(CommandCode.CONTROL_VIDEO_RENDER_ON, 0, 0, 0, (byte) 0);
                                }
                            }
                            Log.d(UsbDisplayDriver.class.getSimpleName(), "CONTROL_SET_AUDIO_VOLUME_MAXIMUM");
                            driver.sendSimpleControl(CommandCode.CONTROL_SET_AUDIO_VOLUME_MAXIMUM, 0);
                        }
                        // Both heartbeat commands carry the ON status value.
                        Integer status = SmiptcStatus.SMIPTC_STATUS_ON.value;
                        driver.sendSimpleControl(CommandCode.CONTROL_HEARTBEAT_EX, status);
                        driver.sendSimpleControl(CommandCode.CONTROL_HEARTBEAT, status);
                        Log.d(UsbDisplayDriver.class.getSimpleName(), "QUERY_VERSIONSMIPTC_FirmwareVersion");
                        // Three version queries follow, one per FwInfoType.
                        CommandCode queryVersion = CommandCode.QUERY_VERSION;
                        driver.sendSimpleControl(queryVersion, FwInfoType.SMIPTC_FirmwareVersion.value);
                        Log.d(UsbDisplayDriver.class.getSimpleName(), "QUERY_VERSIONSMIPTC_BL1Version");
                        driver.sendSimpleControl(queryVersion, FwInfoType.SMIPTC_BL1Version.value);
                        Log.d(UsbDisplayDriver.class.getSimpleName(), "QUERY_VERSIONSMIPTC_LayoutVersion");
                        driver.sendSimpleControl(queryVersion, FwInfoType.SMIPTC_LayoutVersion.value);
                        // Speed setup and the hardware-capability query run only when the driver
                        // is not suspended, not busy and not in bulk-read mode.
                        // CONTROL_SET_USB_SPEED is sent only when the fast-USB flag is on and
                        // usbSpeed equals "USB3.0" exactly.
                        if (!driver.suspended && !driver.busy && !driver.bulkReadMode) {
                            if (AppConfig.usb30Enabled && driver.usbSpeedName.equals("USB3.0")) {
                                Log.d(UsbDisplayDriver.class.getSimpleName(), "CONTROL_SET_USB_SPEED");
                                driver.sendSimpleControl(CommandCode.CONTROL_SET_USB_SPEED, 0);
                            }
                            MessageBus.post(0, true, AppConfig.serviceCallbacks);
                            driver.sendSimpleControl(CommandCode.QUERY_HARDWARE_CAPABILITIES, 0);
                        }
                        // The read thread is started last, after all commands have been queued,
                        // unless it is already alive.
                        if (!driver.readThread.isAlive()) {
                            driver.readThread.start();
                        }
                    }
                }
                return;
        }
    }
}
