/*
 * Runs as a foreground Android service that finds an attached USB display adapter by vendor and
 * product ID, opens a session for it through AppConfig and BaseSmiAdapter, and drives screen
 * capture through a media projection. With no action, onStartCommand either broadcasts an attach
 * intent for a device it already has permission for or asks the user for USB permission, and the
 * receivers registered in onCreate handle those broadcasts. Device state lives in usbSession,
 * connectorStates, captureStarted and the static SESSION_HOLDER. closeUsbSession and onDestroy
 * tear this state down in a fixed order: projection, recorder service, adapter connection, then
 * session.
 */
package com.cysania.usbdisplay.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.cysania.usbdisplay.MainActivity;
import com.cysania.usbdisplay.MediaProjectionActivity;
import com.cysania.usbdisplay.SM77X.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import unnamed.AppConfig;
import unnamed.FirmwareLoader;
import unnamed.BaseSmiAdapter;
import unnamed.CaptureRetryTask;
import unnamed.CodecHelper;
import unnamed.ConnectorState;
import unnamed.ConnectorType;
import unnamed.CrashReporter;
import unnamed.DeferredStart;
import unnamed.DeviceReceiver;
import unnamed.DeviceUtils;
import unnamed.DisplayMode;
import unnamed.EncodeFormat;
import unnamed.MessageBus;
import unnamed.FileSharer;
import unnamed.NotificationBuilder;
import unnamed.PerformanceHelper;
import unnamed.ProjectionHolder;
import unnamed.ServiceBinder;
import unnamed.ServiceCallbacks;
import unnamed.ServiceConnectionImpl;
import unnamed.ToastHelper;
import unnamed.UsbTransfer;
import unnamed.ZipHelper;

/**
 * Per-instance fields hold one device session, while the static fields (multithreadEnabled,
 * serviceRunning, PRODUCT_IDS, SESSION_HOLDER) are shared by every instance and are partly reset
 * in onCreate.
 */
public class DeviceService extends Service {
    public ScreenRecorder screenRecorder;
    /**
     * A non-null value means a recorder service was started; teardown calls stopService with it
     * and then sets it to null.
     */
    public Intent recorderIntent;

    public static final int STATE_INIT = 1;
    public static final Logger LOG = Logger.getLogger(DeviceService.class.getName());
    /**
     * startSmiDevice seeds four fresh entries, and teardown or a failed open clears them; with an
     * empty map every isConnector query returns false.
     */
    public final EnumMap<ConnectorType, ConnectorState> connectorStates = new EnumMap<>(ConnectorType.class);

    public int serviceState;
    public long lastEventTime = 0;
    public boolean pendingAttach = false;

    /**
     * Passed together with its length, which is 0, as the value array for AppConfig key 16 in
     * startSmiDevice.
     */
    public static final int[] EMPTY_INTS = new int[0];

    /**
     * True from onCreate until onDestroy.
     */
    public static boolean serviceRunning;
    public Notification foregroundNotification;
    public String firmwareVersion = null;
    public String smiFirmwareVersion = null;


    /**
     * Matched together with vendor ID 0x90C in findSupportedUsbDevice; onCreate replaces this
     * static array with three entries, so after a service is created only 0x770, 0x772 and 0x770A
     * match.
     */
    public static int[] PRODUCT_IDS = new int[]{0x760, 0x765, 0x768, 0x770, 0x772, 0x770A};
    /**
     * Set to true in onCreate and written into AppConfig by startSmiDevice before the session is
     * built.
     */
    public static boolean multithreadEnabled = true;

    public String screenFormat = null;

    public ServiceCallbacks callbacks;

    public String vpuSupport = null;

    public static boolean autoStartFlag = true;
    public static boolean firmwareUpdating = false;
    public String usbFirmwareVersion = null;
    public boolean captureStarted = false;
    public boolean capturePaused = false;
    public String usbSpeed = null;

    /**
     * Set to true by startSmiDevice; when true, ACTION_PROJECT_STOPPED resumes capture on a ready
     * DVI, HDMI or DVI_2 connector.
     */
    public boolean autoReconnect = true;

    /**
     * Null whenever no device is open; isDeviceReady needs this session, its adapter and an open
     * connection all present.
     */
    public AppConfig usbSession;
    public String androidId = null;
    /**
     * Static and shared, so startCapture can see a projection obtained earlier and skip a second
     * consent request.
     */
    public static final ProjectionHolder SESSION_HOLDER = new ProjectionHolder();

    public FileSharer fileSharer;

    /**
     * Tears down in a fixed order: the projection stops first, then the recorder is flagged,
     * unbound and stopped, then the adapter connection closes and the session is released. After
     * that the per-device fields reset and the bound activity's UI refreshes. Every step is
     * guarded, so with nothing open the call only clears fields.
     */
    public void closeUsbSession() {
        logD("closeUsbSession");
        ProjectionHolder holder = SESSION_HOLDER;
        if (holder != null) {
            MediaProjection projection = holder.projection;
            if (projection != null) {
                projection.stop();
            }
            holder.projection = null;
        }

        if (recorderIntent != null) {
            // The recorder is flagged and unbound only when an instance is held, but stopService
            // runs whenever recorderIntent is set.
            if (screenRecorder != null) {
                screenRecorder.stopRequested = true;
                unbindService(screenConnection);
            }
            stopService(recorderIntent);
            recorderIntent = null;
        }

        // The session is released and dropped only while its connection is open; a session whose
        // connection is closed is left in usbSession.
        if (isDeviceReady()) {
            AppConfig session = usbSession;
            BaseSmiAdapter adapter = (BaseSmiAdapter) session.adapter;

            if (adapter != null) {
                adapter.closeConnection();
                session.adapter = null;
            }

            usbSession.release();
            usbSession = null;
        }

        // Until the next startSmiDevice, isConnectorEnabled and isConnectorReady return false for
        // every connector.
        connectorStates.clear();

        usbSpeed = null;
        firmwareVersion = null;
        screenFormat = null;
        captureStarted = false;

        if (callbacks != null) {
            ((MainActivity) ((ServiceConnectionImpl) callbacks.connectionImpl).owner).refreshUi();
        }
    }

    /**
     * Returns the first enumerated device with vendor 0x90C and a listed product ID, or null. When
     * several match, the order of the manager's device map decides. For example, a 0x90C/0x772
     * device always matches, but 0x90C/0x760 matches only until onCreate replaces PRODUCT_IDS.
     */
    public UsbDevice findSupportedUsbDevice() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        for (UsbDevice device : usbManager.getDeviceList().values()) {

            // Check the VID To know if it is Silicon Motion device or not
            int vendorId = device.getVendorId();

            if (vendorId == 0x90C) {
                int productId = device.getProductId();
                // The set is rebuilt from the current PRODUCT_IDS on every vendor match, so a
                // replacement of the static array is picked up.
                Set<Integer> supportedProducts = Arrays.stream(PRODUCT_IDS).boxed().collect(Collectors.toSet());

                if (supportedProducts.contains(productId)) {
                    logD("enumerateDevices done!");
                    return device;
                }
            }
        }

        return null;
    }

    /**
     * Static entry point that works on the passed service. It writes global AppConfig entries,
     * picks an encoder, creates the session and seeds the connectors, then opens the device and
     * the adapter connection. It starts the adapter's worker after a delay. If any stage leaves no
     * open connection, the session and connectors are dropped, the UI is refreshed and a toast
     * asks the user to reattach.
     */
    public static void startSmiDevice(DeviceService deviceService, UsbDevice usbDevice) {
        EnumMap<ConnectorType, ConnectorState> connectorStates = deviceService.connectorStates;
        deviceService.autoReconnect = true;
        AppConfig.put(16, new Object[]{EMPTY_INTS, EMPTY_INTS.length});
        AppConfig.put(4, 1, multithreadEnabled);
        AppConfig.put(8, DeviceUtils.getSerial());
        AppConfig.ready = true;

        // True only on Android 10 or later when CodecHelper reports at least one codec.
        boolean hasCodec = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasCodec = !CodecHelper.getCodecList().isEmpty();
        }
        // Scans every AVC type of every codec for a performance point that covers
        // PerformanceHelper's target, and leaves all three loops on the first match.
        boolean support1080 = false;
        if(hasCodec && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (MediaCodecInfo info : CodecHelper.getCodecList()) {
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase("video/avc")) {
                        continue;
                    }

                    List<MediaCodecInfo.VideoCapabilities.PerformancePoint> supported = info.getCapabilitiesForType(type)
                            .getVideoCapabilities().getSupportedPerformancePoints();
                    MediaCodecInfo.VideoCapabilities.PerformancePoint desired = PerformanceHelper.getTargetPerformancePoint();

                    // A codec that reports no performance points is skipped.
                    if (supported == null) continue;

                    for (MediaCodecInfo.VideoCapabilities.PerformancePoint point : supported) {
                        if (point.covers(desired)) {
                            support1080 = true;
                            break;
                        }
                    }

                    if (support1080) break;
                }

                if (support1080) break;
            }
        }

        AppConfig.put(32, DisplayMode.MAX_FHD_MODE);
        // Uses the same test as hasCodec: H.264 on Android 10 or later when a codec exists,
        // otherwise JPEG.
        AppConfig.put(33, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !CodecHelper.getCodecList().isEmpty())
                ? EncodeFormat.ENCODE_H264 : EncodeFormat.ENCODE_JPEG);


        AppConfig.put(34, false);

        ServiceCallbacks callbacks = new ServiceCallbacks(deviceService);
        AppConfig appConfig = new AppConfig(10, false);
        AppConfig.serviceCallbacks = callbacks;
        // The session is stored on the service before openDevice, so the failure paths below can
        // clear it.
        deviceService.usbSession = appConfig;

        // Each start replaces all four connector entries, so enable and ready flags from an
        // earlier device are lost.
        connectorStates.clear();
        connectorStates.put(ConnectorType.CONNECTOR_DVI, new ConnectorState());
        connectorStates.put(ConnectorType.CONNECTOR_HDMI, new ConnectorState());
        connectorStates.put(ConnectorType.CONNECTOR_DVI_2, new ConnectorState());
        connectorStates.put(ConnectorType.CONNECTOR_DP, new ConnectorState());

        try {
            // If openDevice returns false, the session is dropped and the method returns without a
            // toast; an InvalidObjectException is reported and the method returns.
            if (!deviceService.usbSession.openDevice(usbDevice, deviceService.usbFirmwareVersion, deviceService.smiFirmwareVersion, deviceService.androidId)) {
                deviceService.usbSession = null;
                return;
            }
        } catch (InvalidObjectException e) {
            CrashReporter.report(e);
            return;
        }

        AppConfig session = deviceService.usbSession;
        BaseSmiAdapter adapter = (BaseSmiAdapter) session.adapter;
        boolean opened = false;

        if (adapter != null) {
            // Only layout versions 1 and 2 open the connection; any other value posts message
            // 0x82 and leaves the connection closed, which leads to the failure path below.
            if (adapter.layoutVersion == 2 || adapter.layoutVersion == 1) {
                BaseSmiAdapter.log(adapter.usbDevice.toString());
                adapter.openConnection();
            } else {
                BaseSmiAdapter.log("Don't detect SMI device!");
                MessageBus.post(0x82, "SMI device isn't detected", AppConfig.serviceCallbacks);
            }

            // With an open connection and no live worker thread, DeferredStart is posted to the
            // main looper 100 ms later; without an open connection, usbSpeedName is cleared.
            if (adapter.usbDevice != null && adapter.usbConnection != null && adapter.usbConnection.isOpen()) {
                if (!adapter.workerThread.isAlive()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new DeferredStart(adapter, 1), 100);
                }
            } else {
                adapter.usbSpeedName = null;
            }

            adapter = (BaseSmiAdapter) session.adapter;
            // The result is read again from the session's current adapter, not from the local
            // variable.
            opened = adapter != null && adapter.usbConnection != null && adapter.usbConnection.isOpen();
        }

        // Mirrors the adapter teardown in closeUsbSession, then drops the session and connectors
        // so the next attach starts clean.
        if (!opened) {
            Log.e("DeviceService", "startSmiDevice: openDevice failed,wait for next attach");
            AppConfig failedSession = deviceService.usbSession;
            BaseSmiAdapter failedAdapter = (BaseSmiAdapter) failedSession.adapter;

            if (failedAdapter != null) {
                failedAdapter.closeConnection();
                failedSession.adapter = null;
            }

            deviceService.usbSession = null;
            connectorStates.clear();

            if (deviceService.callbacks != null) {
                ((MainActivity) ((ServiceConnectionImpl) deviceService.callbacks.connectionImpl).owner).refreshUi();
            }

            ToastHelper.show(deviceService, deviceService.getString(R.string.openDeviceFailedNotify));
        }
    }

    public static void logD(String s) {
        Log.d("DeviceService", s);
    }

    /**
     * Returns false for a connector that has no entry.
     */
    public boolean isConnectorEnabled(ConnectorType connectorType) {
        ConnectorState connectorState = connectorStates.get(connectorType);
        return connectorState != null && connectorState.enabled;
    }

    public boolean isDeviceReady() {
        AppConfig session = usbSession;
        if (session != null) {
            BaseSmiAdapter adapter = (BaseSmiAdapter) session.adapter;
            if (adapter != null) {
                UsbTransfer connection = adapter.usbConnection;
                if (connection != null) {
                    return connection.isOpen();
                }
            }
        }
        return false;
    }

    /**
     * A connector counts as ready only when it is both enabled and ready; an absent entry gives
     * false.
     */
    public boolean isConnectorReady(ConnectorType connectorType) {
        ConnectorState connectorState = connectorStates.get(connectorType);
        return connectorState != null && connectorState.enabled && connectorState.ready;
    }

    /**
     * A connector that has no entry is silently ignored.
     */
    public void setConnectorEnabled(ConnectorType connectorType, boolean enabled) {
        ConnectorState connectorState = connectorStates.get(connectorType);
        if (connectorState != null) {
            connectorState.setEnabled(enabled);
        }
    }

    /**
     * The field is always recorded. For layout 2, the static flags are set first, then on pause
     * the order is capture, transfer, flush, and on resume it is resumeStreaming, transfer,
     * capture. For example, paused=true gives monitorEnabled true while capturePausedFlag and
     * transferPausedFlag become false. Layout 1 toggles capture only.
     */
    public void setCapturePaused(boolean paused) {
        capturePaused = paused;
        if (usbSession != null && usbSession.adapter != null) {

            if (((BaseSmiAdapter) usbSession.adapter).layoutVersion == 2) {
                BaseSmiAdapter.monitorEnabled = paused;
                BaseSmiAdapter.capturePausedFlag = !paused;

                BaseSmiAdapter.log("capturePaused" + BaseSmiAdapter.capturePausedFlag);
                BaseSmiAdapter.transferPausedFlag = !paused;
                BaseSmiAdapter.log("tansferPaused" + BaseSmiAdapter.transferPausedFlag);

                if (paused) {
                    ((BaseSmiAdapter) usbSession.adapter).monitorControl(paused);
                    ((BaseSmiAdapter) usbSession.adapter).vportControl(paused);
                    ((BaseSmiAdapter) usbSession.adapter).flushBuffers();
                } else {
                    ((BaseSmiAdapter) usbSession.adapter).resumeStreaming();
                    ((BaseSmiAdapter) usbSession.adapter).vportControl(paused);
                    ((BaseSmiAdapter) usbSession.adapter).monitorControl(paused);
                }
            } else if (((BaseSmiAdapter) usbSession.adapter).layoutVersion == 1) {
                ((BaseSmiAdapter) usbSession.adapter).monitorControl(paused);
            }
        }
    }


    /**
     * Zips the file into the cache directory and copies the archive into the public documents
     * folder. On Android 10 or later the copy goes through MediaStore; earlier versions write the
     * file directly. Every outcome is reported with a toast.
     */
    public void shareFile(String path) {
        Log.d("DeviceService", "share: " + path);
        File captureFile = new File(path);
        if (!captureFile.exists()) {
            ToastHelper.show(getApplicationContext(), getString(R.string.no_file));
        } else {
            // For example, /data/x/log.txt becomes <cacheDir>/log.txt.zip.
            String zipPath = getApplicationContext().getCacheDir() + File.separator + captureFile.getName() + ".zip";
            File inputFile = new File(path);
            File outputFile = new File(zipPath);

            // A stale archive is removed first; if the delete fails, it is only logged, and the
            // new FileOutputStream then truncates the file.
            if (outputFile.exists()) {
                boolean deleted = outputFile.delete();
                if (!deleted) {
                    Log.e("ZipHelper", "ZipFolder: " + outputFile.getName() + " delete failed");
                }
            }

            try (FileOutputStream outputStream = new FileOutputStream(outputFile);
                 ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
                String parentDir = inputFile.getParent() + File.separator;
                ZipHelper.addToZip(parentDir, inputFile.getName(), zipOutputStream);
                zipOutputStream.finish();
                zipOutputStream.close();
            } catch (IOException e) {
                CrashReporter.report(e);
                return;
            }

            // Copy the zip archive into the public documents folder
            FileSharer sharer = fileSharer;
            String documentsDir = FileSharer.documentsDir;
            Context context = sharer.context;
            File zipFile = new File(zipPath);
            // A missing or unreadable archive falls through to the NoFile toast at the end.
            if (zipFile.exists() && zipFile.canRead()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    sharer.saveTime = new Date();
                    // The display name is prefixed with the save time; at 14:05:09.007 the name
                    // becomes "14050907log.txt.zip".
                    values.put("_display_name", new SimpleDateFormat("HHmmssSS").format(sharer.saveTime) + zipFile.getName());
                    values.put("mime_type", "application/zip");
                    values.put("relative_path", documentsDir);
                    values.put("_size", Long.valueOf(zipFile.length()));
                    Uri uri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
                    if (uri == null) {
                        Toast.makeText(context, R.string.createdstfilefailed, Toast.LENGTH_SHORT).show();
                    } else {
                        try (FileInputStream zipInput = new FileInputStream(zipFile);
                             OutputStream documentOutput = context.getContentResolver().openOutputStream(uri)) {
                            // If the resolver gives no output stream, the loop is skipped and the
                            // openStreamFailed toast shows.
                            if (documentOutput != null) {
                                byte[] buffer = new byte[4096];
                                while (true) {
                                    int read = zipInput.read(buffer);
                                    if (read == -1) {
                                        break;
                                    }
                                    documentOutput.write(buffer, 0, read);
                                }
                                Toast.makeText(context, R.string.save2Documents, Toast.LENGTH_LONG).show();
                                return;
                            }
                            Toast.makeText(context, R.string.openStreamFailed, Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(context, context.getString(R.string.copyFailed) + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Before Android 10 the direct write needs the storage permission; without it
                    // the method stops with a toast.
                    if (context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(context, R.string.NoPermission, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    File documentsFolder = Environment.getExternalStoragePublicDirectory(documentsDir);
                    if (documentsFolder == null) {
                        Toast.makeText(context, R.string.NoDocument, Toast.LENGTH_SHORT).show();
                    } else if (!documentsFolder.exists() && !documentsFolder.mkdirs()) {
                        Toast.makeText(context, R.string.CreateDocumentsFailed, Toast.LENGTH_SHORT).show();
                    } else {
                        File targetFile = new File(documentsFolder, zipFile.getName());
                        // A directory with the archive's name is removed first; if that fails,
                        // only a toast is shown and the copy is still attempted.
                        if (targetFile.exists() && targetFile.isDirectory() && !targetFile.delete()) {
                            Toast.makeText(context, R.string.fileRemoveFailed, Toast.LENGTH_SHORT).show();
                        }
                        boolean saved = false;
                        // saved becomes true only after the whole copy and flush succeed, so any
                        // IOException leads to the transferFailed toast.
                        try (FileInputStream zipInput = new FileInputStream(zipFile);
                             FileOutputStream targetOutput = new FileOutputStream(targetFile)) {
                            try {
                                byte[] buffer = new byte[4096];
                                while (true) {
                                    int read = zipInput.read(buffer);
                                    if (read == -1) {
                                        break;
                                    }
                                    targetOutput.write(buffer, 0, read);
                                }
                                targetOutput.flush();
                                saved = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            saved = false;
                        }
                        if (!saved) {
                            Toast.makeText(context, R.string.transferFailed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(context, context.getString(R.string.savedTo) + targetFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                    }
                }
                // Both branches end here, so the NoFile toast runs only when the archive is
                // missing or unreadable.
                return;
            }
            Toast.makeText(context, R.string.NoFile, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without a session, shows a toast and stops. Otherwise it starts the session's stream, and
     * when the device is open, capture has not started and no projection exists, it launches
     * MediaProjectionActivity for consent. It then schedules CaptureRetryTask 600 ms later with
     * this request's attempt number; if startActivity throws, ProjectionHolder.fallbackStart is
     * used instead.
     */
    public void startCapture() {
        logD("---->startCapture");
        AppConfig session = usbSession;
        if (session == null) {
            ToastHelper.show(this, getString(R.string.suddenly));
            return;
        }

        session.startStream(null);
        if (isDeviceReady() && !captureStarted) {
            ProjectionHolder holder = SESSION_HOLDER;
            if (holder.projection != null) {
                return;
            }

            Log.d("MediaProjectionPermission", "[requestPermission] start ");

            if (holder.projection == null) {
                Intent intent = new Intent(this, MediaProjectionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                Log.d("MediaProjectionPermission", "[requestPermission] activity ");

                int attempt = ProjectionHolder.requestCounter.incrementAndGet();

                try {
                    // setFlags replaces the flags with the same combination that addFlags already
                    // set.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.w("MediaProjectionPermission", "[requestPermission] startActivity failed", e);
                    ProjectionHolder.fallbackStart(this, intent);
                    return;
                }

                ProjectionHolder.mainHandler.postDelayed(
                        new CaptureRetryTask(holder, attempt, this, intent),
                        600
                );
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service.
        return new ServiceBinder(this);
    }

    /**
     * Used by teardown to unbind the recorder service.
     */
    public final ServiceConnectionImpl screenConnection;

    /**
     * Registered in onCreate for the USB and capture actions, and unregistered in onDestroy.
     */
    public final DeviceReceiver usbReceiver;

    /**
     * Registered in onCreate for screen on, screen off and user present, and unregistered in
     * onDestroy.
     */
    public final DeviceReceiver screenStateReceiver;

    /**
     * The receivers are built here so onCreate registers, and onDestroy unregisters, the same
     * instances.
     */
    public DeviceService() {
        screenConnection = new ServiceConnectionImpl(this, 0);
        usbReceiver = new DeviceReceiver(this, 0);
        screenStateReceiver = new DeviceReceiver(this, 1);
    }

    /**
     * Resets the shared statics, reads both firmware versions and the device ID that
     * openDevice later needs. It registers both receivers, builds the foreground notification and
     * its channel, and creates fileSharer.
     */
    @Override
    public void onCreate() {
        logD("---->onCreate");
        super.onCreate();

        multithreadEnabled = true;
        serviceState = STATE_INIT;

        PRODUCT_IDS = new int[]{0x770, 0x772, 0x770A};

        smiFirmwareVersion = FirmwareLoader.readVersion("Firmware770/smi_app.bin");
        usbFirmwareVersion = FirmwareLoader.readVersion("Firmware768/USBDisplay.bin");


        // The upper-cased ANDROID_ID is passed to openDevice in startSmiDevice.
        androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();

        // Covers the USB permission result and this app's own attach action, which onStartCommand
        // sends, plus the system detach action and the capture actions.
        IntentFilter intentFilter = new IntentFilter("com.cysania.usbdisplay.SM77X.USB_PERMISSION");
        intentFilter.addAction("com.cysania.usbdisplay.SM77X.ACTION_USB_DEVICE_ATTACHED");
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction("com.cysania.usbdisplay.SM77X.ACTION_CAPTURE_STARTED");
        intentFilter.addAction("com.cysania.usbdisplay.SM77X.ACTION_START_SCREEN");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out; the package-scoped
            // broadcasts from onStartCommand still arrive.
            registerReceiver(usbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }

        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered without export flags because only system screen broadcasts are listed.
        registerReceiver(screenStateReceiver, screenIntentFilter);

        serviceRunning = true;


        NotificationBuilder notificationBuilder = new NotificationBuilder(this);
        Notification builderNotification = notificationBuilder.notification;
        builderNotification.icon = R.drawable.ic_stat_sys_launcher2;
        notificationBuilder.contentTitle = NotificationBuilder.wrap(getResources().getString(R.string.app_name));
        notificationBuilder.contentText = NotificationBuilder.wrap(getResources().getString(R.string.run));
        builderNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        // onStartCommand passes this notification to startForeground, so it must exist before any
        // start command arrives.
        foregroundNotification = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creates the channel with ID "com.smi.usbDisplay.notification" and default importance.
        NotificationChannel channel = new NotificationChannel("com.smi.usbDisplay.notification", "SMI InstantView", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();

        Notification screenNotification = new Notification();
        screenNotification.when = System.currentTimeMillis();
        screenNotification.audioStreamType = -1;

        new ArrayList<>();
        // shareFile reads its context and documents directory from this instance.
        fileSharer = new FileSharer(this);

    }


    /**
     * Unregisters both receivers, then closes the adapter and releases the session only when the
     * connection is open; the projection and recorder are not touched here.
     */
    @Override
    public void onDestroy() {
        logD("---->onDestroy");
        serviceRunning = false;
        serviceState = STATE_INIT;

        unregisterReceiver(screenStateReceiver);
        unregisterReceiver(usbReceiver);

        if (isDeviceReady()) {
            AppConfig session = usbSession;
            BaseSmiAdapter adapter = (BaseSmiAdapter) session.adapter;

            if (adapter != null) {
                adapter.closeConnection();
                session.adapter = null;
            }

            usbSession.release();
            usbSession = null;
        }
        super.onDestroy();
    }


    /**
     * Always enters the foreground first. ACTION_PROJECT_STOPPED stops the recorder, may resume
     * capture, waits 500 ms, broadcasts RefreshUI, clears captureStarted and releases the session.
     * A null action searches for a device and then either broadcasts the attach intent or requests
     * USB permission. A null intent does nothing beyond entering the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logD("---->onStartCommand");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PerformanceHelper.startForegroundCompat(this, foregroundNotification);
        } else {
            startForeground(1, foregroundNotification);
        }
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.cysania.usbdisplay.SM77X.ACTION_PROJECT_STOPPED":
                        logD("ACTION_PROJECT_STOPPED");
                        // stop capture
                        try {
                            if (recorderIntent != null) {
                                if (screenRecorder != null) {
                                    unbindService(screenConnection);
                                }
                                stopService(recorderIntent);
                                recorderIntent = null;
                            }

                            // Capture resumes only when a DVI, HDMI or DVI_2 connector is ready;
                            // the DP connector is not checked.
                            if (isConnectorReady(ConnectorType.CONNECTOR_DVI) || isConnectorReady(ConnectorType.CONNECTOR_HDMI) || isConnectorReady(ConnectorType.CONNECTOR_DVI_2)) {
                                if (autoReconnect) {
                                    setCapturePaused(false);
                                }
                            }
                            // Blocks the calling thread for 500 ms before the UI refresh; an
                            // interrupt is reported and the method returns 0.
                            Thread.sleep(500);
                            sendBroadcast(new Intent("RefreshUI").setPackage(this.getPackageName()));
                            captureStarted = false;

                            if (usbSession != null) {
                                usbSession.release();
                            }
                        } catch (InterruptedException e) {
                            LOG.severe("An error occurred:");
                            LOG.severe(e.toString());
                            CrashReporter.report(e);
                            return 0;
                        }
                        break;
                }
            } else {

                // request permission
                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                UsbDevice usbDevice = findSupportedUsbDevice();

                if (usbDevice != null) {
                    if (usbManager.hasPermission(usbDevice)) {
                        // With permission already granted, the attach broadcast carries the device
                        // in EXTRA_DEVICE and is limited to this package.
                        Intent attachedIntent = new Intent("com.cysania.usbdisplay.SM77X.ACTION_USB_DEVICE_ATTACHED").setPackage(getPackageName());
                        attachedIntent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
                        this.sendBroadcast(attachedIntent);
                    } else {
                        Log.i("DeviceService", "Request USB Permission");
                        // Uses FLAG_IMMUTABLE from Android 12 on; the answer comes back as the
                        // USB_PERMISSION action that usbReceiver listens for.
                        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.cysania.usbdisplay.SM77X.USB_PERMISSION"), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
                        usbManager.requestPermission(usbDevice, permissionIntent);
                    }
                } else {
                    Log.e("DeviceService", "Device not found!");
                    // With no supported device, the notification is removed but the service keeps
                    // running.
                    stopForeground(STOP_FOREGROUND_REMOVE);
                }
            }
        }
        return START_STICKY;
    }


}
