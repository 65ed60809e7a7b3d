/*
 * Base for a USB display adapter that finds a vendor-specific interface, opens in and out
 * requests, reads display modes from EDID data and drives firmware updates, leaving
 * device-specific work to abstract methods. Construction starts a looper thread and a one-thread
 * scheduler that runs a DeferredStart task every second. closeConnection tears down the requests,
 * the interface claim and the connection, then shuts that scheduler down for good. Session flags
 * and the target resolution are static, so all instances share them. The HDMI mode, port states
 * and reply data belong to each instance, and reset() and closeConnection() restore them.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseSmiAdapter {

    public static String deviceLabel;
    public static String deviceModel;

    /**
     * Writes to Logcat under the tag SmiAdapter, and only while AppConfig.debugLogging is set.
     */
    public static void log(String message) {
        if (AppConfig.debugLogging) {
            Log.d("SmiAdapter", message);
        }
    }

    /**
     * Target capture size shared by every instance, 1920x1080 by default. setResolution replaces
     * it, and getPreferredResolution may lower it for a given device.
     */
    public static Size resolution = new Size(
            1_920, 1_080
    );

    public final ScheduledThreadPoolExecutor executor;
    public String deviceId;

    public static boolean sessionActive;
    public static boolean streamActive;

    /**
     * These flags are static, so they describe one session across all instances. reset() clears
     * started, streaming and mirroring and sets stopRequested to true.
     */
    public static boolean started = false;
    public static boolean stopRequested = false;
    public static boolean closed = false;
    public static boolean streaming = false;
    public static boolean mirroring = false;
    public static int bufferCount = 4;
    public static Integer[] supportedModes = null;

    /**
     * Capture algorithm shared by the session: 2 JPEG through an ImageReader, 3 H.264 through
     * MediaCodec.
     */
    public static int algorithmMode;
    /**
     * Version of the firmware image bundled with the app, and the bootloader version it expects.
     */
    public static String appVersion;
    public static String driverVersion;
    public static String latestBl1Version = "";
    /**
     * Set by a monitor plug change (monitorChanged, modeChanged) or a new common mode
     * (resolutionChanged), and cleared once the encoder has followed.
     */
    public static boolean monitorChanged;
    public static boolean modeChanged;
    public static boolean resolutionChanged;
    /**
     * Mirroring is on, so monitorControl(true) may switch the monitors on.
     */
    public static boolean monitorEnabled;
    /**
     * The next reloaded H.264 frame is sent as a key frame (pendingKeyFrame) or as a stream reset
     * (pendingStreamReset).
     */
    public static boolean pendingKeyFrame;
    public static boolean pendingStreamReset;
    /**
     * While set, the encoder idles (capturePausedFlag) and frames are not transferred.
     */
    public static boolean capturePausedFlag;
    public static boolean transferPausedFlag;
    /**
     * The adapter reported a frame it could not decode.
     */
    public static boolean frameErrorOccurred;

    public BaseSmiAdapter(UsbDevice usbDevice) {

        super();
        // looperThread is set by its field initializer, which runs before this body, so it already
        // exists when start() is called here.
        looperThread.start();
        eventData = new int[3];
        deviceName = null;
        fwVersion = "4.6.1.0";
        bl1UpdateNeeded = false;
        fwUpdateNeeded = false;
        layoutChanged = false;
        active = false;
        portStates = new int[]{
                1, 1, 1
        };
        replyData = new int[3];
        width = 1_920;
        height = 1_080;
        colorDepth = 32;
        refreshRate = 60;
        handler = new Handler(Looper.getMainLooper());
        ready = new AtomicBoolean(false);
        pendingCount = new AtomicInteger(0);
        lock = new Object();
        suspended = false;
        callbackRef = new AtomicReference<>(null);

        this.usbDevice = usbDevice;
        // One core thread with CallerRunsPolicy, so a rejected task runs on the thread that
        // submitted it.
        executor = new ScheduledThreadPoolExecutor(
                1,

                // default factory
                Executors.defaultThreadFactory(),

                new ThreadPoolExecutor.CallerRunsPolicy()
        );
        // DeferredStart first runs one second after construction, then again one second after each
        // run finishes, until closeConnection shuts the executor down.
        executor.scheduleWithFixedDelay(
                new DeferredStart(this, 0),
                1,
                1,
                TimeUnit.SECONDS
        );
    }

    /**
     * Handler on the main looper, used to post work to the UI thread.
     */
    public final Handler handler;

    /**
     * Protocol family of the subclass: 1 UsbDisplayDriver, 2 SmiUsbAdapter.
     */
    public int layoutVersion;

    public abstract Integer getMonitorCount();

    public abstract ResultCode requestFirmwareLog();

    public abstract HashMap getDeviceMap();

    /**
     * Maps a DisplayMode to the shared resolution: MAX_HD_MODE gives 1280x720, UHD_4K gives 3840x2160 and
     * any other mode gives 1920x1080. Because resolution is static, this changes every instance.
     */
    public static void setResolution(DisplayMode displayMode) {
        switch (displayMode) {
            case MAX_HD_MODE:
                resolution = new Size(1_280, 720);
                break;
            case UHD_4K:
                resolution = new Size(3_840, 2_160);
                break;
            default:
                resolution = new Size(1_920, 1_080);
                break;
        }
    }

    public ScreenEncoder screenEncoder;

    public UsbEndpoint inEndpoint;

    public UsbRequest inRequest;
    public UsbEndpoint outEndpoint;
    public UsbRequest outRequest;
    public Thread workerThread;

    public Thread usbWorkerThread2;
    public UsbDevice usbDevice;
    public UsbInterface usbInterface;
    public UsbTransfer usbConnection;
    /**
     * eventData and replyData each hold three ints. replyData is zeroed by reset() and
     * closeConnection().
     */
    public final int[] eventData;
    /**
     * Compared with 2 in getPreferredResolution to decide whether 4K output is kept.
     */
    public int hardwareLevel;
    /**
     * One entry per port, refilled with 1 on construction, reset() and closeConnection().
     */
    public final int[] portStates;
    public boolean bl1UpdateNeeded;
    public boolean fwUpdateNeeded;
    public boolean layoutChanged;
    public volatile boolean active;
    public final int[] replyData;
    /**
     * HDMI mode that defaults to 1920x1080, 32-bit, 60 Hz until parseEdid overwrites it with the
     * best EDID mode.
     */
    public int width;
    public int height;
    public int colorDepth;
    public int refreshRate;
    /**
     * Also the monitor that waitForReady blocks on.
     */
    public final AtomicBoolean ready;

    public boolean suspended;
    public final HandlerThread looperThread = new HandlerThread("adapter-looper");
    public final AtomicInteger pendingCount;
    public final Object lock;
    public String deviceName;
    public String fwVersion;
    public String usbSpeedName;
    public final AtomicReference callbackRef;

    /**
     * Returns a new array holding array1 followed by array2, so {1,2} and {3} give {1,2,3}. A null
     * array2 yields a copy of array1, so the result never shares storage with the input. array1
     * must not be null.
     */
    public static byte[] concatBytes(byte[] array1, byte[] array2) {
        if (array2 == null) {
            return array1.clone();
        } else {
            byte[] resultArray = new byte[array1.length + array2.length];
            System.arraycopy(array1, 0, resultArray, 0, array1.length);
            System.arraycopy(array2, 0, resultArray, array1.length, array2.length);
            return resultArray;
        }
    }

    /**
     * Keeps a 4K request only when hardwareLevel is 2, and otherwise downgrades 3840x2160 to
     * 1920x1080. Any other resolution passes through unchanged, so 1280x720 stays 1280x720.
     */
    public final Size getPreferredResolution() {
        if (Objects.equals(resolution, new Size(3_840, 2_160))) {
            if (hardwareLevel == 2) {
                return resolution;
            }
            return new Size(1_920, 1_080);
        }
        return resolution;
    }

    /**
     * Returns the per-device fields to their construction defaults and clears the shared session
     * flags. Unlike closeConnection, it only drops the interface and connection references and
     * leaves the requests, the device and the scheduler alone.
     */
    public void reset() {
        usbInterface = null;
        usbConnection = null;
        bl1UpdateNeeded = false;
        fwUpdateNeeded = false;
        layoutChanged = false;
        Arrays.fill(portStates, 1);
        Arrays.fill(replyData, 0);
        width = 1_920;
        height = 1_080;
        colorDepth = 32;
        refreshRate = 60;
        started = false;
        stopRequested = true;
        streaming = false;
        mirroring = false;
        ready.set(false);
        sessionActive = false;
        streamActive = false;
        ScreenEncoder.algorithmMode = 1;
    }

    /**
     * Returns at once when ready is already true. Otherwise it waits on the ready object, so
     * whatever sets ready must notify that same object to release the caller.
     */
    public final void waitForReady() throws InterruptedException {
        synchronized (ready) {
            if (!ready.get()) {
                ready.wait();
            }
        }
    }

    /**
     * Has the next reloaded frame reset the adapter's stream, dropping the frames it still holds.
     */
    public final void flushBuffers() {
        pendingStreamReset = true;
    }

    /**
     * Has the first frame after mirroring comes back be a key frame.
     */
    public final void resumeStreaming() {
        pendingKeyFrame = true;
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
        looperThread.quit();
    }

    public abstract ResultCode monitorControl(boolean enabled);

    public abstract void recordSendTime(Integer frameIndex, Integer sourceId);

    // Picks the mode with the largest area from 16-byte EDID entries
    public final void parseEdid(byte[] modes) {
        // Integer division drops trailing bytes that do not fill a 16-byte record. An empty array
        // leaves all four results at 0.
        int count = modes.length / 16;
        int bestDepth = 0;
        int bestRate = 0;
        int bestHeight = 0;
        int bestWidth = 0;
        for (int index = 0; index < count; index++) {
            int offset = index * 16;
            // Each record holds width at offset 0 and height at offset 4, both read by
            // ByteReader.readInt, plus one unsigned byte for rate at offset 8 and one for depth at
            // offset 12.
            int width = ByteReader.readInt(offset, modes);
            int height = ByteReader.readInt(offset + 4, modes);
            int rate = modes[offset + 8] & 0xff;
            int depth = modes[offset + 12] & 0xff;
            // A record becomes the new best only if its area is strictly larger and its width or
            // height is larger. For example, 1920x1080 after 1280x720 wins (2073600 > 921600), but
            // 1080x1920 after 1920x1080 does not, because the areas are equal.
            if ((width > bestWidth || height > bestHeight) && width * height > bestWidth * bestHeight) {
                // If the new record's rate and depth are both no higher than the current best,
                // only width and height change and the earlier rate and depth are kept.
                if (rate <= bestRate && depth <= bestDepth) {
                    bestWidth = width;
                    bestHeight = height;
                } else {
                    bestDepth = depth;
                    bestWidth = width;
                    bestHeight = height;
                    bestRate = rate;
                }
            }
        }
        this.width = bestWidth;
        this.height = bestHeight;
        this.refreshRate = bestRate;
        this.colorDepth = bestDepth;
        log("getPreferMode EDID MODE: " + this.width + " x " + this.height + " -- " + this.refreshRate + " -- " + this.colorDepth);
    }

    /**
     * Requests are closed first, then the interface is released and the connection closed.
     * Dropping usbDevice makes a later openConnection return at once. The executor is final and is
     * stopped with shutdownNow, so the periodic DeferredStart task ends and cannot be restarted on
     * this instance.
     */
    public void closeConnection() {
        log("Close Connection to Device");
        stopRequested = true;
        closed = true;
        UsbRequest outRequest = this.outRequest;
        if (outRequest != null) {
            outRequest.close();
            this.outRequest = null;
        }
        UsbRequest inRequest = this.inRequest;
        if (inRequest != null) {
            inRequest.close();
            this.inRequest = null;
        }
        UsbTransfer transfer = this.usbConnection;
        if (transfer != null) {
            UsbDeviceConnection connection = transfer.connection;
            if (connection != null) {
                UsbInterface claimedInterface = transfer.usbInterface;
                if (claimedInterface != null) {
                    connection.releaseInterface(claimedInterface);
                }
                transfer.connection.close();
                transfer.connection = null;
            }
            this.usbConnection = null;
        }
        if (this.usbInterface != null) {
            this.usbInterface = null;
        }
        if (this.usbDevice != null) {
            this.usbDevice = null;
        }
        Arrays.fill(this.portStates, 1);
        Arrays.fill(this.replyData, 0);
        ScheduledThreadPoolExecutor executor = this.executor;
        if (!executor.isShutdown()) {
            executor.shutdownNow();
        }
    }

    /**
     * Runs at most one kind of update, by priority. A layout change forces a full update,
     * reporting code 160 when updateFirmwareFull returns a positive value and 161 otherwise.
     * Failing that, a firmware-only update runs, and failing that, a bootloader update.
     */
    public final void updateFirmware() throws InterruptedException {
        if (this.layoutChanged) {
            log("LayoutVersion changed Start update FW full!");
            if (updateFirmwareFull() > 0) {
                MessageBus.post(160, "", AppConfig.serviceCallbacks);
                return;
            }
            MessageBus.post(161, "", AppConfig.serviceCallbacks);
            return;
        }
        if (this.fwUpdateNeeded) {
            log("Start update FW only!");
            updateFirmwareOnly();
            return;
        }
        if (this.bl1UpdateNeeded) {
            log("Start update BL1 only!");
            updateBootloader();
        }
        log("Already latest FW!");
    }

    public void openConnection() {
        if (this.usbDevice == null) {
            return;
        }
        // Takes the first interface with alternate setting 1 and class 255, the USB
        // vendor-specific class. If none matches, usbInterface ends up null.
        int index = 0;
        while (true) {
            if (index >= this.usbDevice.getInterfaceCount()) {
                this.usbInterface = null;
                break;
            }
            this.usbInterface = this.usbDevice.getInterface(index);
            if (this.usbInterface.getAlternateSetting() == 1 && this.usbInterface.getInterfaceClass() == 255) {
                log("usbInterface: " + this.usbInterface);
                break;
            }
            index++;
        }
        // findEndpoints must accept the interface before any I/O. The max packet size of endpoint
        // 2 names the link: 512 is reported as USB2.0, 1024 as USB3.0 and any other size as
        // unknown.
        if (this.usbInterface != null && findEndpoints(usbInterface)) {
            if (usbInterface.getEndpoint(2).getMaxPacketSize() == 512) {
                this.usbSpeedName = "USB2.0";
            } else if (usbInterface.getEndpoint(2).getMaxPacketSize() == 1_024) {
                this.usbSpeedName = "USB3.0";
            } else {
                this.usbSpeedName = "unknown";
            }
            log("getMaxPacketSize() is -> " + usbInterface.getEndpoint(2).getMaxPacketSize());
            MessageBus.post(2, usbSpeedName, AppConfig.serviceCallbacks);

            // On success, inRequest and outRequest are bound to inEndpoint and outEndpoint. If the
            // connection is not open or construction throws, error 130 is shown and usbConnection
            // is set back to null, so callers must check it for null.
            try {
                usbConnection = new UsbTransfer(usbDevice, usbInterface);
                if (usbConnection.isOpen()) {
                    this.inRequest = usbConnection.createRequest(this.inEndpoint);
                    this.outRequest = usbConnection.createRequest(this.outEndpoint);
                    return;
                }
                MessageBus.post(130, "USB connection isn't established", AppConfig.serviceCallbacks);
                usbConnection = null;
            } catch (Exception e) {
                CrashLogger.report(e);
                MessageBus.post(130, "USB open failed", AppConfig.serviceCallbacks);
                usbConnection = null;
            }
        }
    }

    /**
     * openConnection carries on with the interface only when this returns true.
     */
    public abstract boolean findEndpoints(UsbInterface usbInterface);

    public abstract ModeInfo getModeInfo();

    public abstract int updateFirmwareFull() throws InterruptedException;

    public abstract int updateBootloader();

    public abstract ResultCode resetDevice();

    public abstract ObjectPair getDeviceCaps();

    public abstract void handlePortPnp();

    public abstract int updateFirmwareOnly();

    public abstract ResultCode queryStatus();

    public abstract ResultCode vportControl(boolean enabled);

    public abstract void onFrameTransferred(Integer frameIndex, Integer sourceId);
}
