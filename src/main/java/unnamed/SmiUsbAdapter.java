/*
 * Drives a USB display dock through a request/reply protocol carried over bulk endpoints. Every
 * control or query goes through sendCommand, which builds a 32-byte header and writes it to the
 * first bulk OUT endpoint. The header's command word packs a response flag, a data class and a
 * type id. Callers hold commandLock across that write and the poll of responseQueue, so each reply
 * is read by the method that asked for it. Video frames take a separate path: sendJpegFrame and
 * sendH264Frame fill a FrameHeader, and sendDataPackage writes header plus data to the second OUT
 * endpoint under frameLock. Hot-plug notifications update portMap and lead to handlePortPnp, which
 * rebuilds the bindings in targetDisplayMap, sourceBindingMap, edidMap and modeListMap, chooses
 * one common mode and switches monitors back on.
 */
package unnamed;

import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.ArraySet;
import android.util.Log;
import android.util.Size;

import com.melvimex.sdklibrary.core.ApplicationContextProvider;
import com.cysania.jpegdecoder.JpegDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public final class SmiUsbAdapter extends BaseSmiAdapter implements CodecController {
    public static final Integer[] supportedProductIds = {1904, 1906, 30474};
    // "SMIC" packet magic
    public static final byte[] packetMagic = {83, 77, 73, 67};
    /**
     * Gates the handling of port-change notifications in handleNotification. It is static, and
     * both the static initialiser and every constructor reset it to false.
     */
    public static boolean monitorPnpEnabled;
    /**
     * Second bulk OUT endpoint found by findEndpoints. Frame packets are written to it,
     * pendingRequest is created on it, and getEncoderParams reads its max packet size.
     */
    public UsbEndpoint frameEndpoint;
    /**
     * Created in openConnection and closed in closeConnection, both under lock.
     */
    public UsbRequest pendingRequest;
    /**
     * controlHeartbeat calls isAlive on it after a successful heartbeat-on reply, so it must be
     * non-null by then.
     */
    public Thread readerThread;
    /**
     * Read only by isNotWifiDock.
     */
    public SmiDeviceType dockType = SmiDeviceType.SMIDC_DOCK_TYPE;
    /**
     * Current virtual port table, indexed 0..8. Entries equal to 238 are skipped by
     * getConnectedPorts. handleNotification replaces the whole object when a change arrives,
     * rather than editing it in place.
     */
    public PortMap portMap = new PortMap();
    /**
     * Held across each command write and the poll for its reply, so two commands of the same type
     * id cannot take each other's responses.
     */
    public final Object commandLock = new Object();
    /**
     * Serialises frame packet writes from sendJpegFrame and sendH264Frame on frameEndpoint.
     */
    public final Object frameLock = new Object();
    public final Object stateLock = new Object();
    /**
     * Replies are retrieved from this by their type id through poll. A null result means no reply
     * arrived within the given timeout.
     */
    public final EncoderParams responseQueue = new EncoderParams(8);
    /**
     * Target id to display device id. Entries are added only by a successful bind reply and
     * removed only by a successful unbind reply.
     */
    public final ConcurrentHashMap<Integer, Integer> targetDisplayMap = new ConcurrentHashMap<>();
    /**
     * Source id to display device id. setSourceBinding writes key 0, and the frame paths send only
     * to sources present here.
     */
    public final ConcurrentHashMap<Integer, Integer> sourceBindingMap = new ConcurrentHashMap<>();
    /**
     * Target id to parsed EDID. A target whose monitor has no EDID gets an empty EdidMode.
     */
    public final ConcurrentHashMap<Integer, EdidMode> edidMap = new ConcurrentHashMap<>(3);
    /**
     * Target id to the modes read from that target's mode list. controlMonitorPnp intersects these
     * lists to choose one mode for all monitors.
     */
    public final ConcurrentHashMap<Integer, ModeInfo[]> modeListMap = new ConcurrentHashMap<>(3);
    public final ConcurrentHashMap pendingMap = new ConcurrentHashMap<>();
    /**
     * Subsampling by key. Key 1 is the entry read by sendJpegFrame and getEncoderParams.
     */
    public final Map<Integer, SubsampleMode> subsampleModes;
    public final Map<SubsampleMode, FrameFormat> subsampleToColorMap;
    /**
     * Per-source frame counters for source ids 0..2, advanced by nextFrameIndex.
     */
    public final long[] frameCounters;
    /**
     * Per-source ring of 256 timestamps written by onFrameTransferred, slot = frameIndex % 256.
     */
    public final long[][] sendTimestamps;
    /**
     * Per-source ring of 256 timestamps written by recordSendTime and subtracted in
     * onFrameTransferred to get latency.
     */
    public final long[][] recvTimestamps;
    public final long[] firstFrameTimes;
    public final long[] latencySums;
    public int frameIndex;
    /**
     * Set by a successful heartbeat-on reply and cleared by a successful heartbeat-off reply. It
     * is volatile so other threads see the change.
     */
    public volatile boolean heartbeatAlive;
    /**
     * Holds the serial and suffix buffers read from the device, and the reference serials that
     * updateSerialNumber compares against.
     */
    public final SerialInfo serialInfo;
    /**
     * Bound to the base class's looperThread, so portUpdateTask runs on that thread rather than on
     * the notification thread.
     */
    public final Handler mainHandler;
    /**
     * Posted from handleNotification when the port map changes. It is removed first, so at most
     * one instance is queued.
     */
    public final DeviceInitTask portUpdateTask;
    /**
     * Posted from handlePortPnp when the encoder is not ready yet.
     */
    public final PortPnpRunnable portPnpTask;
    /**
     * Table of input node ids consulted by getInputNodeId. The constructor fills slot 0 with 3 and
     * sets count to 1.
     */
    public final InputNodeUnit inputNodeUnit;
    /**
     * USB product id. getInputNodeId compares it with 1904 to decide whether a source id selects
     * its own node slot.
     */
    public final Integer productId;
    /**
     * Final and set to 0 in the constructor. It fills the input-node byte of every command header
     * and frame packet.
     */
    public final Integer inputNodeId;
    public boolean deviceReady;
    public Integer nextFwLogSlot;
    /**
     * Prefix for the serial number that updateSerialNumber generates when the device reports a
     * reference serial.
     */
    public final String serialNumberSeed;
    /**
     * Firmware and bootloader versions the adapter reports (firmwareVersion, bl1Version), and the
     * version of the bundled intermediate firmware image (versionString).
     */
    public String firmwareVersion;
    public String versionString;
    public String bl1Version;
    /**
     * Per-target index of the last frame the adapter acknowledged.
     */
    public final int[] frameIndices = new int[3];

    static {
        Charset charset = StandardCharsets.UTF_8;
        SerialInfo.factorySerial = ByteBuffer.wrap("000000000123456789ABCDEF".getBytes(charset));
        SerialInfo.placeholderSerial = ByteBuffer.wrap("C81F6643A8F8DD9DA2960000".getBytes(charset));
        monitorPnpEnabled = false;
    }

    /**
     * Sets up per-source bookkeeping for three sources and a single input node of value 3. It also
     * resets the static stream flags kept in BaseSmiAdapter, so a new adapter starts with no
     * pending key frame and no pending stream reset.
     */
    public SmiUsbAdapter(UsbDevice device, String hostVersion, String serialNumberSeed) {
        super(device);
        // Key 1 maps to 4:2:2. sendJpegFrame tags frames through it as SMIDC_YUV_422, and
        // getEncoderParams requests the same subsampling unless algorithmMode is 3.
        subsampleModes = Map.of(0, SubsampleMode.TJSAMP_420, 1, SubsampleMode.TJSAMP_422, 2, SubsampleMode.TJSAMP_444);
        subsampleToColorMap = Map.of(SubsampleMode.TJSAMP_420, FrameFormat.SMIDC_YUV_420,
                SubsampleMode.TJSAMP_422, FrameFormat.SMIDC_YUV_422,
                SubsampleMode.TJSAMP_444, FrameFormat.SMIDC_YUV_444);
        // Arrays are indexed by source or target id 0..2. The 256-slot rings are addressed by
        // frameIndex % 256, so frame 300 lands in slot 44.
        frameCounters = new long[3];
        sendTimestamps = new long[3][256];
        recvTimestamps = new long[3][256];
        firstFrameTimes = new long[3];
        latencySums = new long[3];
        this.frameIndex = 0;
        this.heartbeatAlive = false;
        this.serialInfo = new SerialInfo(6);
        this.mainHandler = new Handler(looperThread.getLooper());
        this.portUpdateTask = new DeviceInitTask(this, 0);
        this.portPnpTask = new PortPnpRunnable(this, 1);
        workerThread = new Thread(new DeviceInitTask(this, 3));
        readerThread = new Thread(new DeviceInitTask(this, 1));
        layoutVersion = 2;
        Arrays.fill(frameCounters, 0L);
        Arrays.fill(firstFrameTimes, 0L);
        Arrays.fill(latencySums, 0L);
        // Only one node is registered. getInputNodeId falls back to slot 0 for any source at or
        // beyond count, so every source currently resolves to node 3.
        InputNodeUnit unit = new InputNodeUnit();
        unit.nodeIds = new int[32];
        inputNodeUnit = unit;
        inputNodeUnit.count = 1;
        ((int[]) inputNodeUnit.nodeIds)[0] = 3;
        productId = device.getProductId();
        inputNodeId = 0;
        monitorPnpEnabled = false;
        deviceReady = false;
        // These flags are static, so constructing another adapter also clears the stream state
        // seen by any adapter already in use.
        BaseSmiAdapter.pendingStreamReset = false;
        BaseSmiAdapter.pendingKeyFrame = false;
        BaseSmiAdapter.appVersion = hostVersion;
        BaseSmiAdapter.driverVersion = "v 4.3.1.0";
        nextFwLogSlot = inputNodeId;
        this.serialNumberSeed = serialNumberSeed;
        // Version of the intermediate image. updateFirmwareOnly compares the device's firmwareVersion
        // against it to choose which image to send.
        versionString = FirmwareLoader.readVersion("Firmware770/smi_app_intermediate.bin");
    }

    /**
     * Formats only when arguments are given, so a message containing a literal % with no arguments
     * is logged unchanged instead of going through String.format.
     */
    public static void log(String format, Object... args) {
        if (args.length > 0) format = String.format(format, args);
        Log.d(SmiUsbAdapter.class.getSimpleName(), format);
    }

    /**
     * Returns port indices 0..8, not the values stored at them; callers read the target id back
     * through ports[index]. Example: ports {238, 5, 238, 7, 238, ...} gives [1, 3]. The ports
     * array must hold at least nine entries.
     */
    public static Integer[] getConnectedPorts(PortMap portMap) {
        final ArrayList<Integer> ports = new ArrayList<>();
        for (int i = 0; i < 9; ++i) {
            if (portMap.ports[i].intValue() != VportIndex.VPORT_INDEX_INV.index)
                ports.add(i);
        }
        return ports.toArray(new Integer[0]);
    }

    /**
     * Counts connected monitors. Every VportIndex except
     * VPORT_INDEX_MAX and VPORT_INDEX_INV is looked up in portMap and counted when its entry is
     * not 238. The two excluded values are treated as 238, so they are never counted.
     */
    @Override
    public final Integer getMonitorCount() {
        int monitorCnt = 0;
        for (VportIndex vport : VportIndex.values()) {
            PortMap portMap = this.portMap;
            Integer port = vport != VportIndex.VPORT_INDEX_MAX && vport != VportIndex.VPORT_INDEX_INV
                    ? portMap.ports[vport.index] : Integer.valueOf(VportIndex.VPORT_INDEX_INV.index);
            if (port.intValue() != VportIndex.VPORT_INDEX_INV.index)
                monitorCnt++;
        }
        return monitorCnt;
    }

    /**
     * First turns the heartbeat off with option 0, which clears heartbeatAlive on success. Then it
     * sends class 0, type 48 with response flag 0, so no reply is awaited, and starts the firmware
     * log writer. The result returned is that of the type 48 write alone; an Exception while
     * creating the log file is only logged.
     */
    @Override
    public final ResultCode requestFirmwareLog() {
        Integer zero = 0;
        controlHeartbeat(zero);
        ResultCode result;
        synchronized (commandLock) {
            result = sendCommand(zero, zero, zero, zero, ControlCommand.SMIDC_QUERY_FW_LOG.value, zero, null);
            if (result != ResultCode.SMIDC_NO_ERROR) {
                log("Query Fw log Error Ret = " + result);
            }
        }
        try {
            createFwLogFile();
        } catch (Exception e) {
            log(" Failed to create the file for saving FW logs. ");
        }
        return result;
    }

    /**
     * Maps target id to the monitor name taken from its parsed EDID. Targets with a null entry are
     * left out. The map is raw, so callers receive untyped values.
     */
    @Override
    public final HashMap getDeviceMap() {
        final HashMap result = new HashMap();
        for (Map.Entry<Integer, EdidMode> entry : edidMap.entrySet()) {
            if (entry.getValue() != null)
                result.put(entry.getKey(), entry.getValue().monitorName);
        }
        return result;
    }

    /**
     * Class 1, type 40, response flag 0: one payload byte with value 2, written without waiting
     * for a reply.
     */
    public final void controlUsbSpeed() {
        final int option = 2;
        ResultCode result;
        synchronized (commandLock) {
            result = sendCommand(0, 0, 0, 1, 40, 0, ByteBuffer.allocate(1).put((byte) option).array());
        }
        log("controlUsbSpeed Ret=" + result);
    }

    /**
     * Reports the number of connected ports as message 22. Counts above 3 fall to the default
     * branch and report 0, the same as no port.
     */
    public final void updatePortIndicator() {
        switch (getConnectedPorts(portMap).length) {
            case 1:
                MessageBus.post(22, 1, AppConfig.serviceCallbacks);
                break;
            case 2:
                MessageBus.post(22, 2, AppConfig.serviceCallbacks);
                break;
            case 3:
                MessageBus.post(22, 3, AppConfig.serviceCallbacks);
                break;
            default:
                MessageBus.post(22, 0, AppConfig.serviceCallbacks);
        }
    }

    /**
     * Does nothing if the connection is closed or the binary can't be loaded. The image goes out
     * as class 2, type 12, flag 0, which is command word 0x020C = 524. No reply is read, so only
     * the bulk write result is checked.
     */
    public final void sendVpuFirmware() {
        Integer zero = 0;
        UsbTransfer connection = this.usbConnection;
        if (connection != null && connection.isOpen()) {
            byte[] firmware = FirmwareLoader.loadBinary(0, "Firmware770/vincent.bin");
            if (firmware == null) {
                return;
            }
            log("sendVpuFirmware load binary: " + firmware.length);
            synchronized (commandLock) {
                ResultCode result = sendCommand(zero, zero, zero, 2, 12, zero, firmware);
                if (result != ResultCode.SMIDC_NO_ERROR) {
                    log("sendVpuFirmware sendCommand Error Ret=" + result);
                }
            }
        }
    }

    /**
     * Class 1, type 2 with payload byte 1, reply expected. A reply counts as success only if its
     * status is 0 and its command word decodes back to the CONTROL class and
     * SET_DEVICE_POWER_STATUS. On timeout the USB device is reset and message 32/5 is raised.
     * resetDevice depends on this when it stops early after a timeout.
     */
    public final ResultCode setPowerStatus() {
        Integer opId = ControlOp.SMIDC_CONTROL_SET_DEVICE_POWER_STATUS.value;
        Integer zero = 0;
        Integer one = 1;
        ResultCode retValue;
        synchronized (commandLock) {
            DataClass dataClass = DataClass.SMIDC_DATA_CLASS_CONTROL;
            ControlOp op = ControlOp.SMIDC_CONTROL_SET_DEVICE_POWER_STATUS;
            ResultCode sendResult = sendCommand(zero, zero, zero, one, opId, one,
                    ByteBuffer.allocate(1).put(one.byteValue()).array());
            retValue = ResultCode.SMIDC_NO_ERROR;
            if (sendResult != retValue) {
                log("setPowerStatus Error ret=" + sendResult);
                return sendResult;
            }
            // Replies are keyed by type id. Polling while still holding commandLock keeps another
            // type 2 command from being sent before this reply is consumed.
            final ByteBuffer reply = (ByteBuffer) responseQueue.poll(opId, 3L);
            if (reply != null) {
                ResultCode error = ResultCode.SMIDC_SET_DEVICE_POWER_ON_ERROR;
                final PacketHeader header = PacketHeader.parse(reply.array());
                if (header.status == 0) {
                    Integer classId = CommandIds.dataClassOf(header.command);
                    Integer typeId = header.command & 0xff;
                    if (DataClass.valueMap.get(classId) != dataClass || ControlOp.valueMap.get(typeId) != op) {
                        retValue = error;
                    }
                } else {
                    retValue = error;
                }
            } else {
                retValue = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
                UsbTransfer connection = this.usbConnection;
                if (connection != null)
                    connection.resetDevice();
                MessageBus.post(32, 5, AppConfig.serviceCallbacks);
            }
        }
        log("setPowerStatus ret=" + retValue);
        return retValue;
    }

    /**
     * Starts a thread running DispatchRunnable with code 12 and blocks until that thread notifies
     * the lock object. The guard returns early only when usbDevice is null and the connection is
     * also closed. An interrupt ends the wait without restoring the thread's interrupt flag.
     */
    public final void startUsbReader() {
        if (usbDevice == null) {
            UsbTransfer connection = this.usbConnection;
            if (connection == null || !connection.isOpen())
                return;
        }
        final Object object = new Object();
        final Thread thread = new Thread(new DispatchRunnable(this, 12, object));
        // Taking the monitor before start() means the new thread cannot notify before this thread
        // waits, because only wait() releases the monitor.
        synchronized (object) {
            thread.start();
            try {
                // wait until the reader thread has started
                object.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Class 1, type 19, no payload. It is sent with response flag 0, so no reply is awaited.
     */
    public final void zeroFrameIndex() {
        ResultCode retValue;
        synchronized (commandLock) {
            retValue = sendCommand(0, 0, 0, 1, 19, 0, null);
        }
        log("zeroFrameIndex Ret=" + retValue);
    }

    /**
     * Switches one layer of a bound target. The payload is the layer type as a little-endian int
     * followed by one on/off byte, so type 1 switched on becomes 01 00 00 00 01. The display
     * device comes from targetDisplayMap, and the source id passed on is the sourceBindingMap key
     * bound to that display id. An unbound target returns
     * SMIDC_PARAMETER_ERROR before anything is sent.
     */
    public final ResultCode controlLayer(final int targetId, final int type, final int onOff) {
        Integer opId = ControlOp.SMIDC_CONTROL_CONTROL_LAYER.value;
        Integer one = 1;
        if (!targetDisplayMap.containsKey(targetId))
            return ResultCode.SMIDC_PARAMETER_ERROR;
        final Integer displayDeviceId = targetDisplayMap.get(targetId);
        final byte[] argument = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).putInt(type).put((byte) onOff).array();
        final Integer sourceId = (Integer) sourceBindingMap.entrySet().stream().filter(new EntryMatchPredicate(2, displayDeviceId)).map(new EntryKeyMapper(2)).findFirst().orElse(null);
        ResultCode retValue;
        synchronized (commandLock) {
            Integer zero = 0;
            DataClass dataClass = DataClass.SMIDC_DATA_CLASS_CONTROL;
            ControlOp op = ControlOp.SMIDC_CONTROL_CONTROL_LAYER;
            ResultCode sendResult = sendCommand(sourceId, displayDeviceId, zero, one, opId, one, argument);
            retValue = ResultCode.SMIDC_NO_ERROR;
            if (sendResult != retValue) {
                log("MonitorControl sendCommand Error ret=" + sendResult);
                return sendResult;
            }
            final ByteBuffer reply = (ByteBuffer) responseQueue.poll(opId, 3L);
            if (reply != null) {
                ResultCode error = ResultCode.SMIDC_CONTROL_LAYER_ERROR;
                final PacketHeader header = PacketHeader.parse(reply.array());
                if (header.status == 0) {
                    Integer classId = CommandIds.dataClassOf(header.command);
                    Integer typeId = header.command & 0xff;
                    if (DataClass.valueMap.get(classId) != dataClass || ControlOp.valueMap.get(typeId) != op) {
                        retValue = error;
                    }
                } else {
                    retValue = error;
                }
            } else {
                retValue = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
            }
        }
        log("control Layer layerType_" + type + (onOff == 1 ? " on " : " off") + " ret=" + retValue + " displayDeviceId_" + displayDeviceId + " targetId_" + targetId);
        return retValue;
    }

    /**
     * Sends the mode as class 1, type 0 with an 8-byte little-endian payload: width and height as
     * shorts, colour depth as a byte, refresh rate as a short, then a fixed 3 in byte 7. Example:
     * 1920x1080, 32 bit, 60 Hz encodes as 80 07 38 04 20 3C 00 03.
     */
    public final ResultCode setModeImpl(final int targetId, final ModeInfo modeInfo) {
        Integer one = 1;
        Integer zero = 0;
        if (!targetDisplayMap.containsKey(targetId))
            return ResultCode.SMIDC_PARAMETER_ERROR;
        final Integer displayDeviceId = targetDisplayMap.get(targetId);
        byte[] payload = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) modeInfo.width).putShort((short) modeInfo.height).put((byte) modeInfo.colorDepth).putShort((short) modeInfo.refreshRate).array();
        payload[7] = 3;
        ResultCode retValue;
        synchronized (commandLock) {
            DataClass dataClass = DataClass.SMIDC_DATA_CLASS_CONTROL;
            ControlOp op = ControlOp.SMIDC_CONTROL_SET_MODE;
            // Here the target id fills the targetId field and the source field is 0, unlike
            // controlLayer, which passes a source id.
            ResultCode sendResult = sendCommand(zero, displayDeviceId, targetId, one, zero, one, payload);
            retValue = ResultCode.SMIDC_NO_ERROR;
            if (sendResult != retValue) {
                log("MonitorControl sendCommand Error ret=" + sendResult);
                return sendResult;
            }
            // Type 0 replies share their key with the EDID query, which is also type 0. Only
            // commandLock keeps the two from consuming each other's responses.
            final ByteBuffer reply = (ByteBuffer) responseQueue.poll(zero, 3L);
            if (reply != null) {
                ResultCode error = ResultCode.SMIDC_SET_MODE_ERROR;
                final PacketHeader header = PacketHeader.parse(reply.array());
                if (header.status == 0) {
                    Integer classId = CommandIds.dataClassOf(header.command);
                    Integer typeId = header.command & 0xff;
                    if (DataClass.valueMap.get(classId) != dataClass || ControlOp.valueMap.get(typeId) != op) {
                        retValue = error;
                    }
                } else {
                    retValue = error;
                }
            } else {
                retValue = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
            }
        }
        log("setModeImpl ret=" + retValue + " target_" + targetId + " displayDeviceId_" + displayDeviceId);
        return retValue;
    }

    /**
     * Integer.MAX_VALUE fans the frame out to every key of sourceBindingMap, stopping at the first
     * failure. -1 sends to sources 0..size-1 by index. Any other id is sent only if it is bound;
     * otherwise SMIDC_PARAMETER_ERROR comes back. A closed connection returns SMIDC_ERROR before
     * the buffer is built.
     */
    public final ResultCode sendJpegFrame(final int sourceId, final byte[] bytes, final Rect rect, final long timestamp, final byte flags) {
        Integer dataType = 4;
        if (sourceId == Integer.MAX_VALUE) {
            ResultCode retValue = ResultCode.SMIDC_NO_ERROR;
            for (final Integer idx : sourceBindingMap.keySet()) {
                if (retValue == ResultCode.SMIDC_NO_ERROR)
                    retValue = sendJpegFrame(idx, bytes, rect, timestamp, flags);
                else
                    break;
            }
            return retValue;
        }
        if (usbConnection == null || !usbConnection.isOpen())
            return ResultCode.SMIDC_ERROR;
        // Scratch space for the decoder header. headerLength is the number of bytes the decoder
        // filled in it.
        final byte[] decoderHeader = new byte[20480];
        // Example: a 5000-byte JPEG rounds up to paddedLength = 5120. Bytes 5000..5119 stay zero,
        // and the decoder header starts at offset 5120.
        final int paddedLength = (int) (Math.ceil(bytes.length / 1024.0) * 1024.0),
                headerLength = JpegDecoder.getJpegHeaderForCnMDecoder(bytes, decoderHeader, 1);
        // JPEG data padded to 1 KiB, followed by the decoder header
        final ByteBuffer buffer = ByteBuffer.allocate(paddedLength + headerLength).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes);
        ((Buffer) buffer).position(paddedLength);
        buffer.put(decoderHeader, 0, headerLength);
        ResultCode retValue = ResultCode.SMIDC_PARAMETER_ERROR;
        final FrameHeader header = new FrameHeader();
        header.headerSize = 80;
        header.x = rect.left;
        header.y = rect.top;
        header.width = rect.width();
        header.height = rect.height();
        // Pitch takes 4 bytes per pixel of the current mode width, not of the rect, so a 1920-wide
        // mode gives 7680.
        header.pitch = this.width * 32 / 8;
        header.version = 1;
        // The caller's timestamp becomes the frame index, truncated to its low 32 bits.
        header.frameIndex = (int) timestamp;
        header.compressor = 224;
        header.sequence = 0;
        header.dataSize = paddedLength + headerLength;
        header.subsampling = flags;
        // Resolves through subsample key 1 to SMIDC_YUV_422. The caller's flags travel separately
        // in the subsampling byte.
        header.colorFormat = subsampleToColorMap.get(subsampleModes.get(1)).code;
        header.drawMode = 5;
        header.extraHeaderSize = headerLength;
        synchronized (frameLock) {
            if (sourceId == -1 && !sourceBindingMap.isEmpty()) {
                for (int i = 0; i < sourceBindingMap.size(); ++i) {
                    retValue = sendDataPackage(i, dataType, header, buffer.array());
                    if (retValue != ResultCode.SMIDC_NO_ERROR) {
                        log(">>>>>>>Source_ " + i + " Transfer Failed<<<<<<<:" + retValue);
                        return retValue;
                    }
                    log(">>>>>>>Source_ " + i + "  >>>>>>>Transfer Done<<<<<<<: ");
                }
            } else if (sourceBindingMap.containsKey(sourceId)) {
                retValue = sendDataPackage(sourceId, dataType, header, buffer.array());
                if (retValue != ResultCode.SMIDC_NO_ERROR) {
                    log(">>>>>>>Source_ " + sourceId + " Transfer Failed<<<<<<<:" + retValue);
                    return retValue;
                }
                log(">>>>>>>Source_ " + sourceId + "  >>>>>>>Transfer Done<<<<<<<: ");
            }
            return retValue;
        }
    }

    /**
     * Integer.MAX_VALUE repeats the call for each bound source until one fails. Otherwise the
     * header carries data type 1, version 2, colour format 50, and the sequence byte chosen below.
     * An unbound id still reaches sendDataPackage, which returns SMIDC_PARAMETER_ERROR.
     */
    public final ResultCode sendH264Frame(final int sourceId, final byte[] bytes, final Rect rect, final long timestamp, boolean reloadFirstFrame) {
        if (sourceId == Integer.MAX_VALUE) {
            ResultCode retValue = ResultCode.SMIDC_NO_ERROR;
            for (final Integer idx : sourceBindingMap.keySet()) {
                if (retValue == ResultCode.SMIDC_NO_ERROR)
                    retValue = sendH264Frame(idx, bytes, rect, timestamp, reloadFirstFrame);
                else
                    break;
            }
            return retValue;
        }
        if (usbConnection == null || !usbConnection.isOpen())
            return ResultCode.SMIDC_ERROR;
        final FrameHeader header = new FrameHeader();
        header.headerSize = 80;
        header.x = rect.left;
        header.y = rect.top;
        header.width = rect.width();
        header.height = rect.height();
        header.pitch = this.width * 32 / 8;
        header.version = 2;
        header.frameIndex = (int) timestamp;
        header.compressor = 0;
        // A pending stream reset on a reload frame gives sequence 248 and also clears any pending
        // key frame. A pending key frame, or any reload frame, gives 1. Frames without the reload
        // flag give 2. monitorControl(true) sets pendingKeyFrame, so the first reload frame after
        // monitors return consumes it.
        if (BaseSmiAdapter.pendingStreamReset && reloadFirstFrame) {
            header.sequence = 248;
            BaseSmiAdapter.pendingStreamReset = false;
            BaseSmiAdapter.pendingKeyFrame = false;
        } else if (BaseSmiAdapter.pendingKeyFrame && reloadFirstFrame) {
            header.sequence = 1;
            BaseSmiAdapter.pendingKeyFrame = false;
        } else if (reloadFirstFrame)
            header.sequence = 1;
        else
            header.sequence = 2;
        // dataSize excludes the 80-byte frame header, which sendDataPackage adds in totalSize.
        header.dataSize = bytes.length;
        header.subsampling = 17;
        header.colorFormat = 50;
        header.drawMode = 5;
        header.extraHeaderSize = 0;
        ResultCode retValue;
        synchronized (frameLock) {
            retValue = sendDataPackage(sourceId, 1, header, bytes);
            if (retValue == ResultCode.SMIDC_NO_ERROR) {
                log(">>>>>>>Transfer Done<<<<<<<: [" + timestamp + "-" + header.sequence + "] firstFrame: " + reloadFirstFrame);
            } else {
                log(">>>>>>>Transfer Failed<<<<<<<:" + retValue);
            }
        }
        return retValue;
    }

    /**
     * Applies a drawable rectangle to the display device bound to source 0. The payload is int 1
     * followed by left, top, width, height and two zero shorts, all little-endian, 16 bytes in
     * total. Example: Rect(0,0,1920,1080) becomes 01 00 00 00 00 00 00 00 80 07 38 04 00 00 00 00.
     * Without a source-0 binding nothing is sent.
     */
    public final ResultCode setLayer(final Rect drawableRect) {
        Integer opId = ControlOp.SMIDC_CONTROL_SET_LAYER.value;
        Integer zero = 0;
        Integer one = 1;
        if (!sourceBindingMap.containsKey(zero))
            return ResultCode.SMIDC_PARAMETER_ERROR;
        Integer displayDeviceId = sourceBindingMap.get(zero);
        final ByteBuffer rectBuffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) drawableRect.left)
                .putShort((short) drawableRect.top)
                .putShort((short) (drawableRect.right - drawableRect.left))
                .putShort((short) (drawableRect.bottom - drawableRect.top))
                .putShort((short) 0)
                .putShort((short) 0);
        final byte[] arg = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(1).put(rectBuffer.array()).array();
        ResultCode retValue;
        synchronized (commandLock) {
            DataClass dataClass = DataClass.SMIDC_DATA_CLASS_CONTROL;
            ControlOp op = ControlOp.SMIDC_CONTROL_SET_LAYER;
            ResultCode sendResult = sendCommand(zero, displayDeviceId, zero, one, opId, one, arg);
            retValue = ResultCode.SMIDC_NO_ERROR;
            if (sendResult != retValue) {
                log("MonitorControl sendCommand Error ret=" + sendResult);
                return sendResult;
            }
            final ByteBuffer reply = (ByteBuffer) responseQueue.poll(opId, 3L);
            if (reply != null) {
                ResultCode error = ResultCode.SMIDC_SET_LAYER_ERROR;
                final PacketHeader header = PacketHeader.parse(reply.array());
                if (header.status == 0) {
                    Integer classId = CommandIds.dataClassOf(header.command);
                    Integer typeId = header.command & 0xff;
                    if (DataClass.valueMap.get(classId) != dataClass || ControlOp.valueMap.get(typeId) != op) {
                        retValue = error;
                    }
                } else {
                    retValue = error;
                }
            } else {
                retValue = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
            }
        }
        log("setLayer ret=" + retValue + " displayDeviceId_" + displayDeviceId);
        return retValue;
    }

    /**
     * Option 1 turns the heartbeat on and sets heartbeatAlive; option 0 turns it off and clears
     * it. After a successful "on" reply, if readerThread is no longer alive, PortPnpRunnable(this,
     * 0) is posted to the main looper with a 1000 ms delay. A reply with non-zero status yields
     * the ResultCode whose code is the unsigned byte at offset 32, or null if no code matches.
     */
    public final ResultCode controlHeartbeat(final Integer option) {
        Integer opId = ControlOp.SMIDC_CONTROL_HEARTBEAT.value;
        Integer zero = 0;
        Integer one = 1;
        // option 2 is sent without waiting for a response
        Integer responseFlag = option.equals(2) ? zero : one;
        ResultCode ret;
        synchronized (commandLock) {
            DataClass dataClass = DataClass.SMIDC_DATA_CLASS_CONTROL;
            ControlOp op = ControlOp.SMIDC_CONTROL_HEARTBEAT;
            // Command word for option 1 is 1<<15 | 1<<8 | 21 = 33045. For option 2 the flag bit is
            // 0, giving 277.
            ret = sendCommand(zero, zero, zero, one, opId, responseFlag, ByteBuffer.allocate(1).put(option.byteValue()).array());
            ResultCode ok = ResultCode.SMIDC_NO_ERROR;
            if (ret != ok) {
                log("controlHeartbeat Error Ret=" + ret);
                return ret;
            }
            if (responseFlag.equals(one)) {
                final ByteBuffer reply = (ByteBuffer) responseQueue.poll(opId, 3L);
                if (reply != null) {
                    ret = ResultCode.SMIDC_CONTORL_HEARBEAT_ERROR;
                    final PacketHeader header = PacketHeader.parse(reply.array());
                    if (header.status == 0) {
                        Integer classId = CommandIds.dataClassOf(header.command);
                        Integer typeId = header.command & 0xff;
                        if (DataClass.valueMap.get(classId) == dataClass && ControlOp.valueMap.get(typeId) == op) {
                            if (option.equals(one)) {
                                heartbeatAlive = true;
                                if (!readerThread.isAlive())
                                    new Handler(Looper.getMainLooper()).postDelayed(new PortPnpRunnable(this, 0), 1000L);
                            } else if (option.equals(zero)) {
                                heartbeatAlive = false;
                            }
                            ret = ok;
                        }
                    } else {
                        Integer code = Byte.toUnsignedInt(reply.get(32));
                        ret = (ResultCode) ResultCode.valueMap.get(code);
                    }
                } else
                    ret = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
            }
        }
        log("controlHeartbeat ret=" + ret);
        return ret;
    }

    /**
     * Builds one frame packet: a 32-byte outer header, the 80-byte FrameHeader and the data, all
     * little-endian. It writes the packet to frameEndpoint with a 10000 ms timeout. Checks run in
     * order: data non-null, source bound, bound display id non-null, input node valid. Any
     * non-negative byte count from bulkTransfer is reported as success.
     */
    public final ResultCode sendDataPackage(final Integer sourceId, final Integer dataType, final FrameHeader frameHeader, final byte[] data) {
        if (data != null) {
            ConcurrentHashMap<Integer, Integer> bindings = this.sourceBindingMap;
            if (bindings.containsKey(sourceId)) {
                final Integer displayDeviceId = bindings.get(sourceId);
                if (inputNodeUnit == null) {
                    log("sendDataPackage Input Node Unit is null");
                    return ResultCode.SMIDC_PARAMETER_ERROR;
                }
                if (displayDeviceId == null) {
                    log("no matching display device");
                    return ResultCode.SMIDC_PARAMETER_ERROR;
                }
                Integer nodeId = getInputNodeId(sourceId);
                if (nodeId.intValue() == 65535) {
                    log("sendPackage InputNodeId is invalid");
                    return ResultCode.SMIDC_PARAMETER_ERROR;
                }
                // operation puts class 2 in the high byte and the data type below it: JPEG type 4
                // gives 0x204, H.264 type 1 gives 0x201. portId is the first targetDisplayMap key
                // left after filtering with displayDeviceId, or 238 when none remains.
                final int inputNodeIdVal = inputNodeId,
                        operation = dataType.intValue() | 0x200,
                        displayId = displayDeviceId,
                        portId = (Integer) targetDisplayMap.entrySet().stream().filter(new EntryMatchPredicate(2, displayDeviceId)).map(new EntryKeyMapper(2)).findFirst().orElse(VportIndex.VPORT_INDEX_INV.index);
                // Only the high byte of the node id is sent, so node 3 gives 0.
                final short nodeIdHigh = (short) (nodeId.intValue() >> 8);
                final int length = data.length;
                // totalSize counts the frame header plus the data. packetLen adds the 32-byte
                // outer header on top of that.
                final int totalSize = length + 80;
                final int packetLen = length + 112;
                // a packet that is an exact multiple of 512 bytes gets an extra trailer
                final int remainder = packetLen % 512;
                final ByteBuffer buffer = ByteBuffer
                        .allocate(remainder == 0 ? length + 144 : packetLen).order(ByteOrder.LITTLE_ENDIAN)
                        .put(packetMagic)
                        .putInt(0)
                        .putShort((short) 2)
                        .put((byte) inputNodeIdVal)
                        .put((byte) 0)
                        .putShort((short) operation)
                        .putShort((short) portId)
                        .putShort((short) displayId)
                        .putShort(nodeIdHigh)
                        .putShort((short) 32)
                        .putShort((short) 0)
                        .putInt(totalSize)
                        .putInt(0)
                        // 80-byte frame header
                        .put(ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN).putInt(frameHeader.headerSize).putInt(frameHeader.dataSize).putInt(frameHeader.frameIndex).putInt(frameHeader.x).putInt(frameHeader.y)
                                .putShort((short) 0).putShort((short) 0)
                                .putShort((short) frameHeader.width).putShort((short) frameHeader.height).putShort((short) frameHeader.pitch)
                                .putShort((short) 0)
                                .putInt(0)
                                .put((byte) frameHeader.version)
                                .put((byte) 0)
                                .put((byte) 0)
                                .put((byte) 0)
                                .put((byte) frameHeader.compressor)
                                .put((byte) frameHeader.sequence)
                                .put((byte) frameHeader.colorFormat)
                                .put((byte) frameHeader.subsampling)
                                .put((byte) frameHeader.drawMode)
                                .put((byte) 0)
                                .putShort((short) 0)
                                .put(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).array())
                                .putInt(frameHeader.extraHeaderSize)
                                .putInt(0).array())
                        .put(data);
                if (remainder == 0)
                    buffer.put(packetMagic);
                final byte[] packet = buffer.array();
                if (packet != null && packet.length != 0) {
                    UsbTransfer connection = this.usbConnection;
                    if (connection != null && connection.isOpen()) {
                        if (this.usbConnection.bulkTransfer(frameEndpoint, packet, packet.length, 10000) >= 0)
                            return ResultCode.SMIDC_NO_ERROR;
                        return ResultCode.SMIDC_SEND_BUFFER_ERROR;
                    }
                    return ResultCode.SMIDC_PARAMETER_ERROR;
                }
                return ResultCode.SMIDC_MALLOC_RESOURCE_ERROR;
            }
        }
        return ResultCode.SMIDC_PARAMETER_ERROR;
    }

    /**
     * Encodes the command word as flags << 15 | class << 8 | type; flags 1, class 1, type 58 give
     * 0x813A. Without a payload only the header from build() is written. The write goes to
     * inEndpoint, which findEndpoints fills with the first bulk OUT endpoint, with a 10000 ms
     * timeout. The result covers only the write; any reply must be polled by the caller.
     */
    public final ResultCode sendCommand(final Integer sourceId, final Integer displayDeviceId, final Integer targetId, final Integer dataClassId, final Integer dataTypeId, final Integer commandFlags, final byte[] payload) {
        Integer seven = 7;
        Integer heartbeatType = ControlOp.SMIDC_CONTROL_HEARTBEAT.value;
        // Heartbeat (type 21) and type 7 commands are kept out of the log, before and after the
        // write.
        if (!dataTypeId.equals(heartbeatType) && !dataTypeId.equals(seven))
            log("sendCommand DataClassID: " + dataClassId + ", DataTypeID:" + dataTypeId + "=" + Integer.toHexString(dataTypeId));
        final PacketHeader packetHeader = new PacketHeader();
        Integer nodeId;
        // A payload whose first byte is 35, 36 or 51 skips the node lookup and uses node 7. Every
        // other command needs a valid node from getInputNodeId.
        if (payload != null && (payload[0] == 35 || payload[0] == 36 || payload[0] == 51)) {
            nodeId = seven;
        } else {
            if (inputNodeUnit == null) {
                log("sendCommand: Input Node Unit is null");
                return ResultCode.SMIDC_PARAMETER_ERROR;
            }
            nodeId = getInputNodeId(sourceId);
            if (nodeId.intValue() == 65535) {
                log("sendCommand: InputNodeId is invalid");
                return ResultCode.SMIDC_PARAMETER_ERROR;
            }
        }
        packetHeader.magic = packetMagic;
        packetHeader.version = 1;
        packetHeader.inputNode = inputNodeId;
        packetHeader.command = commandFlags.intValue() << 15 | dataClassId.intValue() << 8 | dataTypeId.intValue();
        packetHeader.headerSize = 32;
        packetHeader.payloadSize = payload == null ? 0 : payload.length;
        packetHeader.targetId = targetId;
        // Only the high byte of the node id is kept, so node 3 and node 7 both give 0.
        packetHeader.targetInput = nodeId.intValue() >> 8;
        packetHeader.displayDeviceId = displayDeviceId;
        // build() runs even when a payload follows; buildWithPayload's result then replaces it,
        // and an empty result is reported as an allocation error.
        byte[] data = packetHeader.build();
        if (payload != null) {
            data = packetHeader.buildWithPayload(payload);
            if (data == null || data.length == 0) {
                return ResultCode.SMIDC_MALLOC_RESOURCE_ERROR;
            }
        }
        ResultCode retValue = ResultCode.SMIDC_PARAMETER_ERROR;
        UsbTransfer connection = this.usbConnection;
        if (connection != null && connection.isOpen()) {
            retValue = this.usbConnection.bulkTransfer(inEndpoint, data, data.length, 10000) >= 0 ? ResultCode.SMIDC_NO_ERROR : ResultCode.SMIDC_SEND_BUFFER_ERROR;
        }
        if (!dataTypeId.equals(heartbeatType) && !dataTypeId.equals(seven))
            log("sendCommand DataClassId:" + dataClassId + ", DataTypeID:" + dataTypeId + ", Ret=" + retValue);
        return retValue;
    }

    /**
     * Rebuilds display state for newPortMap. All monitors are switched off, every existing binding
     * is removed, and edidMap and modeListMap are cleared before each connected port is set up
     * again. Returns false only when a cleanup unbind or display device creation fails; a failed
     * bind, EDID read or mode-list read just drops that target. With an encoder present and a
     * non-empty mode intersection, a common mode is applied and monitors come back on; otherwise
     * they stay off.
     */
    public final boolean controlMonitorPnp(final PortMap newPortMap) {
        Integer createOpId = ControlOp.SMIDC_CONTROL_CREATE_DISPLAY_DEVICE.value;
        Integer one = 1;
        final Integer[] ports = getConnectedPorts(newPortMap);
        Integer zero = 0;
        // Monitors are switched off before bindings change. The result of this call is not
        // checked.
        monitorControl(false);
        log("cleanMonitorInfo start");
        // Cleanup unbinds only targets whose display id is bound to a source in sourceBindingMap
        // and is not 65535. Any unbind failure aborts the whole update with false.
        for (Integer targetId : targetDisplayMap.keySet()) {
            log("cleanMonitorInfo tagetId_" + targetId);
            Integer displayDeviceId = targetDisplayMap.get(targetId);
            if (sourceBindingMap.containsValue(displayDeviceId)) {
                Integer sourceId = (Integer) sourceBindingMap.entrySet().stream().filter(new EntryMatchPredicate(2, displayDeviceId)).map(new EntryKeyMapper(2)).findFirst().orElse(null);
                if (displayDeviceId != null && displayDeviceId.intValue() != 65535 && sourceId != null) {
                    log("unbindDisplayDevice2OT targetId_" + targetId);
                    if (unbindDisplayDevice(displayDeviceId, targetId) != ResultCode.SMIDC_NO_ERROR)
                        return false;
                }
            }
        }
        log("cleanMonitorInfo End");
        // Cleared after unbinding, so lookups of the removed targets find nothing.
        edidMap.clear();
        modeListMap.clear();
        if (ports.length > 0) {
            Integer displayDeviceId = null;
            for (Integer port : ports) {
                int portIndex = port;
                // The port entry itself serves as the target id in every device command below.
                Integer targetId = newPortMap.ports[portIndex];
                int target = targetId;
                // All ports share one display device: the one already bound to source 0 if there
                // is one, otherwise one created on the first port with class 1, type 51.
                if (displayDeviceId == null && sourceBindingMap.containsKey(zero)) {
                    displayDeviceId = sourceBindingMap.get(zero);
                } else if (displayDeviceId == null) {
                    ResultCode ok;
                    ObjectPair created;
                    createDevice:
                    {
                        ResultCode createResult;
                        short createdId;
                        synchronized (commandLock) {
                            DataClass dataClass = DataClass.SMIDC_DATA_CLASS_CONTROL;
                            ControlOp op = ControlOp.SMIDC_CONTROL_CREATE_DISPLAY_DEVICE;
                            // The create request carries the target id. On a matching reply, the
                            // first payload short at offset 32 is the new display device id.
                            ResultCode sendResult = sendCommand(zero, zero, targetId, one, createOpId, one, null);
                            ok = ResultCode.SMIDC_NO_ERROR;
                            if (sendResult != ok) {
                                log("createDisplayDevice sendCommand Error ret=" + sendResult);
                                created = new ObjectPair(sendResult, zero);
                                break createDevice;
                            }
                            final ByteBuffer buffer = (ByteBuffer) responseQueue.poll(createOpId, 3L);
                            if (buffer != null) {
                                createResult = ResultCode.SMIDC_CREATE_DISPLAY_DEVICE_ERROR;
                                final PacketHeader header = PacketHeader.parse(buffer.array());
                                if (header.status == 0) {
                                    Integer classId = CommandIds.dataClassOf(header.command);
                                    Integer typeId = header.command & 0xff;
                                    if (DataClass.valueMap.get(classId) == dataClass && ControlOp.valueMap.get(typeId) == op) {
                                        ((Buffer) buffer).position(32);
                                        createdId = buffer.getShort();
                                        createResult = ok;
                                    } else {
                                        createdId = 0;
                                    }
                                } else {
                                    createdId = 0;
                                }
                            } else {
                                createResult = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
                                createdId = 0;
                            }
                        }
                        log("createDisplayDevice ret=" + createResult + ", displayDevice: " + Integer.toHexString(createdId));
                        created = new ObjectPair(createResult, (int) createdId);
                    }
                    if (created.key != ok) {
                        log("create DisplayDevice ID failed");
                        return false;
                    }
                    displayDeviceId = (Integer) created.value;
                    log("create DisplayDevice ID_" + displayDeviceId + " success!");
                }
                if (displayDeviceId != null) {
                    // Targets not yet in targetDisplayMap are bound with class 1, type 58. Only a
                    // matching success reply records the binding, and a failed bind skips the rest
                    // of this port.
                    if (!targetDisplayMap.containsKey(targetId)) {
                        log("targetId_" + target + " no bind!");
                        int displayId = displayDeviceId;
                        Integer bindOpId = ControlOp.SMIDC_CONTROL_BIND_DISPLAY_DEVICE_2_OT.value;
                        ResultCode bindResult;
                        ResultCode ok;
                        bindDevice:
                        {
                            synchronized (commandLock) {
                                DataClass dataClass = DataClass.SMIDC_DATA_CLASS_CONTROL;
                                ControlOp op = ControlOp.SMIDC_CONTROL_BIND_DISPLAY_DEVICE_2_OT;
                                bindResult = sendCommand(zero, displayDeviceId, targetId, one, bindOpId, one, null);
                                ok = ResultCode.SMIDC_NO_ERROR;
                                if (bindResult != ok) {
                                    log("bindDisplayDevice2OT sendCommand Error Ret=" + bindResult);
                                    break bindDevice;
                                }
                                final ByteBuffer buffer = (ByteBuffer) responseQueue.poll(bindOpId, 3L);
                                if (buffer != null) {
                                    bindResult = ResultCode.SMIDC_BIND_DISPLAY_DEVICE_2_OT_ERROR;
                                    final PacketHeader header = PacketHeader.parse(buffer.array());
                                    if (header != null && header.status == 0) {
                                        Integer classId = CommandIds.dataClassOf(header.command);
                                        Integer typeId = header.command & 0xff;
                                        if (DataClass.valueMap.get(classId) == dataClass && ControlOp.valueMap.get(typeId) == op) {
                                            targetDisplayMap.put(targetId, displayDeviceId);
                                            bindResult = ok;
                                        }
                                    }
                                } else {
                                    bindResult = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
                                }
                            }
                            log("bindDisplayDevice2OT  DispalyID_" + displayId + " targetId_" + target + " Ret=" + bindResult);
                        }
                        if (bindResult != ok) {
                            log(" bind DisplayDevice ID_" + displayDeviceId + " targetId_" + target + " failed!");
                            continue;
                        }
                    } else {
                        log(target + " has bind display " + targetDisplayMap.get(targetId));
                    }
                }
                // EDID phase: up to three queries of class 0, type 0. After the first and second
                // failures it sleeps (1 << retryCount) seconds, 1 s then 2 s. After the third
                // failure it falls through to the unbind at the end of the loop.
                int retryCount = 0;
                readLoop:
                while (true) {
                    edidFailed:
                    {
                        if (retryCount < 3) {
                            ObjectPair edidResult;
                            readEdid:
                            {
                                if (!targetDisplayMap.containsKey(targetId)) {
                                    edidResult = new ObjectPair(ResultCode.SMIDC_PARAMETER_ERROR, null);
                                } else {
                                    Integer displayId = targetDisplayMap.get(targetId);
                                    ResultCode ret;
                                    byte[] edidBlock;
                                    synchronized (commandLock) {
                                        DataClass dataClass = DataClass.SMIDC_DATA_CLASS_QUERY;
                                        ControlCommand query = ControlCommand.SMIDC_QUERY_MONITOR_EDID;
                                        ResultCode sendResult = sendCommand(zero, displayId, targetId, zero, zero, one, null);
                                        ret = ResultCode.SMIDC_NO_ERROR;
                                        if (sendResult != ret) {
                                            log("ReadMonitorEDID SendCommand Error Ret=" + sendResult);
                                            edidResult = new ObjectPair(sendResult, null);
                                            break readEdid;
                                        }
                                        final ByteBuffer buffer = (ByteBuffer) responseQueue.poll(zero, 3L);
                                        if (buffer != null) {
                                            ResultCode error = ResultCode.SMIDC_GET_MONITOR_EDID_ERROR;
                                            final PacketHeader header = PacketHeader.parse(buffer.array());
                                            if (header.status == 0) {
                                                Integer classId = CommandIds.dataClassOf(header.command);
                                                Integer typeId = header.command & 0xff;
                                                if (DataClass.valueMap.get(classId) == dataClass && ControlCommand.valueMap.get(typeId) == query) {
                                                    // A first payload byte of 68 is handled as
                                                    // SMIDC_GET_NO_EDID. Otherwise 128 bytes from offset
                                                    // 32 are parsed as the EDID block, which needs a
                                                    // reply of at least 160 bytes.
                                                    int edidFlag = Byte.toUnsignedInt(buffer.get(32));
                                                    ResultCode noEdid = ResultCode.SMIDC_GET_NO_EDID;
                                                    if (edidFlag == 68) {
                                                        log("[EDID] query targetId_[%s] SMIEDC_GET_NO_EDID.", targetId);
                                                        edidResult = new ObjectPair(noEdid, null);
                                                        break readEdid;
                                                    }
                                                    edidBlock = new byte[128];
                                                    ((Buffer) buffer).position(32);
                                                    buffer.get(edidBlock);
                                                } else {
                                                    ret = error;
                                                    edidBlock = null;
                                                }
                                            } else {
                                                ret = error;
                                                edidBlock = null;
                                            }
                                        } else {
                                            log("ReadMonitorEDID reponse timeout");
                                            ret = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
                                            edidBlock = null;
                                        }
                                    }
                                    log("ReadMonitorEDID Ret = " + ret + " EDIDBuffer is nonNull " + Objects.nonNull(edidBlock));
                                    EdidMode edid = edidBlock != null ? EdidParser.parse(ByteBuffer.wrap(edidBlock)) : null;
                                    edidResult = new ObjectPair(ret, edid);
                                }
                            }
                            Object status = edidResult.key;
                            if (status == ResultCode.SMIDC_NO_ERROR && edidResult.value != null) {
                                log("[EDID] read success | targetId_[%s] !", targetId);
                                edidMap.put(targetId, (EdidMode) edidResult.value);
                            } else {
                                // Only errors other than GET_NO_EDID are retried. A monitor
                                // without EDID gets an empty EdidMode and goes straight on to the
                                // mode list.
                                if (status != ResultCode.SMIDC_GET_NO_EDID) {
                                    log("[EDID] query check flag error | targetId_[%s] retryCount_%s", targetId, retryCount);
                                    int nextRetry = retryCount + 1;
                                    if (nextRetry < 3) {
                                        try {
                                            Thread.sleep((1L << retryCount) * 1000L);
                                        } catch (InterruptedException e) {
                                            log("[EDID] retry interrupted for targetId: " + target);
                                            break edidFailed;
                                        }
                                    }
                                    retryCount = nextRetry;
                                    continue;
                                }
                                log("[EDID] read success GET_NO_EDID, Create FAK EDID. | targetId=[%s], monitorNameString=[%s]", targetId, "HDMI");
                                edidMap.put(targetId, new EdidMode());
                            }
                            // Mode-list phase: class 0, type 4, with the same three tries and 1 s
                            // then 2 s backoff. Success leaves readLoop and keeps the binding;
                            // exhausted retries or an interrupt unbind the target.
                            Integer modeListOpId = ControlCommand.SMIDC_QUERY_SUPPORTED_MODE_LIST.value;
                            int nextAttempt;
                            for (int attempt = 0; attempt < 3; attempt = nextAttempt) {
                                ObjectPair modeResult;
                                readModes:
                                {
                                    if (!targetDisplayMap.containsKey(targetId)) {
                                        modeResult = new ObjectPair(ResultCode.SMIDC_PARAMETER_ERROR, null);
                                    } else {
                                        Integer displayId = targetDisplayMap.get(targetId);
                                        ResultCode ret;
                                        ByteBuffer buffer;
                                        synchronized (commandLock) {
                                            DataClass dataClass = DataClass.SMIDC_DATA_CLASS_QUERY;
                                            ControlCommand query = ControlCommand.SMIDC_QUERY_SUPPORTED_MODE_LIST;
                                            ResultCode sendResult = sendCommand(zero, displayId, targetId, zero, modeListOpId, one, null);
                                            ret = ResultCode.SMIDC_NO_ERROR;
                                            if (sendResult != ret) {
                                                log("readModeList SendCommand Error Ret=" + sendResult);
                                                modeResult = new ObjectPair(sendResult, null);
                                                break readModes;
                                            }
                                            final ByteBuffer reply = (ByteBuffer) responseQueue.poll(modeListOpId, 3L);
                                            if (reply != null) {
                                                ResultCode error = ResultCode.SMIDC_GET_SUPPROTED_MODE_LIST_ERROR;
                                                final PacketHeader header = PacketHeader.parse(reply.array());
                                                if (header.status == 0) {
                                                    Integer classId = CommandIds.dataClassOf(header.command);
                                                    Integer typeId = header.command & 0xff;
                                                    if (DataClass.valueMap.get(classId) == dataClass && ControlCommand.valueMap.get(typeId) == query) {
                                                        // Copies only the payload after the 32-byte header.
                                                        // The copy's position is left at its end, which does
                                                        // not matter because array() is read below.
                                                        buffer = ByteBuffer.allocate(header.payloadSize).put(reply.array(), 32, header.payloadSize);
                                                    } else {
                                                        ret = error;
                                                        buffer = null;
                                                    }
                                                } else {
                                                    ret = error;
                                                    buffer = null;
                                                }
                                            } else {
                                                ret = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
                                                buffer = null;
                                            }
                                        }
                                        modeResult = new ObjectPair(ret, buffer);
                                    }
                                }
                                if (modeResult.key == ResultCode.SMIDC_NO_ERROR) {
                                    ConcurrentHashMap<Integer, ModeInfo[]> modeLists = this.modeListMap;
                                    byte[] bytes = ((ByteBuffer) modeResult.value).array();
                                    ModeInfo[] modes;
                                    // the mode list is a sequence of 7-byte entries
                                    if (bytes.length < 7) {
                                        modes = new ModeInfo[0];
                                    } else {
                                        // Example: a 14-byte payload yields two modes, read at
                                        // offsets 0 and 7. A trailing 1 to 6 bytes are ignored,
                                        // and a payload under 7 bytes gives this target no
                                        // modes.
                                        int remaining = bytes.length;
                                        ArrayList<ModeInfo> list = new ArrayList<>();
                                        for (; remaining >= 7; remaining -= 7) {
                                            int offset = bytes.length - remaining;
                                            ModeInfo mode;
                                            if (bytes.length - offset < 7) {
                                                mode = null;
                                            } else {
                                                ByteBuffer reader = ByteBuffer.wrap(bytes);
                                                reader.order(ByteOrder.LITTLE_ENDIAN);
                                                ((Buffer) reader).position(offset);
                                                mode = new ModeInfo();
                                                // Each entry holds width and height as little-endian
                                                // shorts, one colour-depth byte, then the refresh
                                                // rate as a short.
                                                mode.width = reader.getShort();
                                                mode.height = reader.getShort();
                                                mode.colorDepth = reader.get();
                                                mode.refreshRate = reader.getShort();
                                            }
                                            if (mode != null) {
                                                list.add(mode);
                                            }
                                        }
                                        modes = list.toArray(new ModeInfo[0]);
                                    }
                                    modeLists.put(targetId, modes);
                                    log("[ModeList] read success | targetId_[%s]", targetId);
                                    break readLoop;
                                }
                                log("[ModeList] read failed | targetId_[%s] retryCount_%s", targetId, attempt);
                                nextAttempt = attempt + 1;
                                if (nextAttempt < 3) {
                                    try {
                                        Thread.sleep((1L << attempt) * 1000L);
                                    } catch (InterruptedException e) {
                                        log("[ModeList] retry interrupted | targetId_[%s]", targetId);
                                        break;
                                    }
                                }
                            }
                            // Reached only when every mode-list attempt failed or a retry sleep
                            // was interrupted.
                            unbindDisplayDevice(displayDeviceId, target);
                            log("Read target_" + target + " Modelist Failed! Unbind targetId_" + target + " displayId_" + displayDeviceId);
                            break;
                        }
                    }
                    // Reached when EDID retries are used up or a retry sleep is interrupted. The
                    // target is unbound so it is not left half configured.
                    unbindDisplayDevice(displayDeviceId, target);
                    log("Read target_" + target + " Edid Failed! Unbind targetId_" + target + " displayId_" + displayDeviceId);
                    break;
                }
            }
            log("controlMonitorPNP monitor number is %s", targetDisplayMap.size());
            // Message 22 reports how many targets ended up bound, which can be fewer than the
            // connected ports.
            MessageBus.post(22, targetDisplayMap.size(), AppConfig.serviceCallbacks);
            if (screenEncoder != null) {
                ConcurrentHashMap<Integer, ModeInfo[]> modeLists = this.modeListMap;
                Log.e("SmiAdapter", "need mergeModeTable length is " + modeLists.size());
                // modes supported by every connected monitor
                ModeInfo[] intersection;
                if (!modeLists.isEmpty()) {
                    ArrayList<ModeInfo[]> sortedLists = new ArrayList<>();
                    for (ModeInfo[] modes : modeLists.values()) {
                        sortedLists.add((ModeInfo[]) Arrays.stream(modes).sorted(Comparator.reverseOrder()).toArray(new ModeArrayFactory(1)));
                    }
                    // The first list seeds the set and each later list is retained against it.
                    // Matching relies on ModeInfo's equals and hashCode.
                    ArraySet<ModeInfo> commonModes = new ArraySet<>();
                    for (ModeInfo[] modes : sortedLists) {
                        // Only the first list seeds the set, so an empty A∩B stays empty with
                        // a third monitor C.
                        if (modes == sortedLists.get(0)) {
                            commonModes.addAll(Arrays.asList(modes));
                            continue;
                        }
                        commonModes.retainAll(Arrays.asList(modes));
                    }
                    if (!commonModes.isEmpty()) {
                        intersection = (ModeInfo[]) commonModes.stream().sorted().toArray(new ModeArrayFactory(2));
                    } else {
                        intersection = null;
                    }
                } else {
                    intersection = null;
                }
                if (intersection != null) {
                    // The preferred mode is the maximum under ArrayComparator(1). The 1920x1080,
                    // 32 bit, 60 Hz fallback is never used here, because intersection is non-null
                    // only when it is non-empty.
                    ModeInfo preferredMode = (ModeInfo) Arrays.stream(intersection).max(new ArrayComparator(1)).orElse(new ModeInfo(1920, 1080, 32, 60));
                    width = preferredMode.width;
                    height = preferredMode.height;
                    colorDepth = preferredMode.colorDepth;
                    refreshRate = preferredMode.refreshRate;
                    BaseSmiAdapter.log("getPreferMode EDID MODE: " + width + " x " + height + " -- " + refreshRate + " -- " + colorDepth);
                    // If the chosen mode is larger than getPreferredResolution in either
                    // dimension, the preferred size at 32 bit and 60 Hz is used when all monitors
                    // share it. Otherwise the first mode, in descending order, kept by
                    // EntryMatchPredicate(0, modeInfo) is taken. If nothing passes that filter,
                    // get(0) throws IndexOutOfBoundsException.
                    if (width > getPreferredResolution().getWidth() || height > getPreferredResolution().getHeight()) {
                        ModeInfo modeInfo = new ModeInfo(getPreferredResolution().getWidth(), getPreferredResolution().getHeight(), 32, 60);
                        if (!Arrays.asList(intersection).contains(modeInfo)) {
                            modeInfo = (ModeInfo) ((List<?>) Arrays.stream(intersection).sorted(Comparator.reverseOrder()).filter(new EntryMatchPredicate(0, modeInfo)).collect(Collectors.toList())).get(0);
                        }
                        width = modeInfo.width;
                        height = modeInfo.height;
                        colorDepth = modeInfo.colorDepth;
                        refreshRate = modeInfo.refreshRate;
                        log("preferredMode : " + width + " * " + height + " -- " + refreshRate + " -- " + colorDepth);
                    }
                    // resolutionChanged tells handlePortPnp whether the encoder must be resized to
                    // the new width and height.
                    if (width == screenEncoder.videoSize.getWidth() && height == screenEncoder.videoSize.getHeight()) {
                        BaseSmiAdapter.resolutionChanged = false;
                    } else {
                        log("Monitor Mode Changed");
                        BaseSmiAdapter.resolutionChanged = true;
                    }
                    for (Integer targetId : targetDisplayMap.keySet()) {
                        int monitorWidth = width, monitorHeight = height, monitorColorDepth = colorDepth, monitorRefreshRate = refreshRate;
                        int target = targetId;
                        log("setMode sourceId_0 targetId_" + target + " start ");
                        if (target == VportIndex.VPORT_INDEX_INV.index) {
                            continue;
                        }
                        ResultCode ret = ResultCode.SMIDC_ERROR_UNSUPPORTED;
                        int retryCount = 3;
                        // Up to three attempts per target: bind source 0 to the target's display
                        // device, set the mode, then set a full-screen layer. setModeImpl's result
                        // is logged and then overwritten by setLayer's, so only the bind and layer
                        // results decide whether to retry.
                        while (retryCount > 0) {
                            log("sendPortLatestTop targetId_" + target + " start");
                            ModeInfo modeInfo = new ModeInfo(monitorWidth, monitorHeight, monitorColorDepth, monitorRefreshRate);
                            ResultCode portResult = ResultCode.SMIDC_NO_ERROR;
                            sendPortLatestTop:
                            {
                                try {
                                    portResult = setSourceBinding(targetDisplayMap.get(targetId));
                                    if (portResult != ResultCode.SMIDC_NO_ERROR) {
                                        log("sendPortLatestTop targetId_" + target + " bindSource2DisplayDevice Failed ret= " + portResult);
                                        break sendPortLatestTop;
                                    }
                                    portResult = setModeImpl(target, modeInfo);
                                    if (portResult != ResultCode.SMIDC_NO_ERROR) {
                                        log("sendPortLatestTop targetId_" + target + " setModeImpl Failed ret= " + portResult);
                                    }
                                    portResult = setLayer(new Rect(0, 0, monitorWidth, monitorHeight));
                                    if (portResult != ResultCode.SMIDC_NO_ERROR) {
                                        log("sendPortLatestTop targetId_" + target + " setLayer Failed ret= " + portResult);
                                    }
                                } catch (NullPointerException e) {
                                    log("displayDeviceId2MonitorMap NullPointerException ");
                                }
                                log("sendPortLatestTop targetId_" + target + " end ret= " + portResult);
                            }
                            ret = portResult;
                            ResultCode ok = ResultCode.SMIDC_NO_ERROR;
                            // Each failure lowers the counter. At zero the second continue ends
                            // the while loop, leaving ret failed and skipping the layer sequence.
                            if (ret != ok && --retryCount > 0) {
                                log("sendPortLatestTopo targetId_" + target + " error code = " + ret);
                                continue;
                            }
                            if (ret != ok) {
                                continue;
                            }
                            // On success the layer-type-0 switch is turned off, then type 1 off
                            // and type 1 on again. A failed step skips the later ones, and ret
                            // keeps its code.
                            ret = controlLayer(target, 0, 0);
                            if (ret != ok) {
                                log(" SMIDC_DEVICE_GRAPHIC_LAYER_OFF targetId_" + target + " failed ret= " + ret);
                            } else {
                                ret = controlLayer(target, 1, 0);
                                if (ret != ok) {
                                    log(" SMIDC_DEVICE_VIDEO_LAYER_OFF targetId_" + target + " failed ret= " + ret);
                                } else {
                                    ret = controlLayer(target, 1, 1);
                                    if (ret != ok) {
                                        log(" SMIDC_DEVICE_VIDEO_LAYER_ON targetId_" + target + " failed ret= " + ret);
                                    }
                                }
                            }
                            break;
                        }
                        log("setMode sourceId_0 targetId_" + target + " end  ret= " + ret);
                    }
                    // Monitors come back on only on this path, which through monitorControl also
                    // sets pendingKeyFrame.
                    monitorControl(true);
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Class 1, type 59 with the display and target ids. On a matching reply the target is removed
     * from targetDisplayMap, while sourceBindingMap keeps its entry.
     */
    public final ResultCode unbindDisplayDevice(final int displayId, final int monitorId) {
        Integer opId = ControlOp.SMIDC_CONTROL_UNBIND_DISPLAY_DEVICE_2_OT.value;
        Integer one = 1;
        ResultCode ret;
        synchronized (commandLock) {
            Integer zero = 0;
            DataClass dataClass = DataClass.SMIDC_DATA_CLASS_CONTROL;
            ControlOp op = ControlOp.SMIDC_CONTROL_UNBIND_DISPLAY_DEVICE_2_OT;
            ResultCode sendResult = sendCommand(zero, displayId, monitorId, one, opId, one, null);
            ret = ResultCode.SMIDC_NO_ERROR;
            if (sendResult != ret) {
                log("unbindDisplayDevice2OT sendCommand Error Ret=" + sendResult);
                return sendResult;
            }
            final ByteBuffer buffer = (ByteBuffer) responseQueue.poll(opId, 3L);
            if (buffer != null) {
                ResultCode error = ResultCode.SMIDC_UNBIND_DISPLAY_DEVICE_2_OT_ERROR;
                final PacketHeader header = PacketHeader.parse(buffer.array());
                if (header.status == 0) {
                    Integer classId = CommandIds.dataClassOf(header.command);
                    Integer typeId = header.command & 0xff;
                    if (DataClass.valueMap.get(classId) == dataClass && ControlOp.valueMap.get(typeId) == op) {
                        targetDisplayMap.remove(Integer.valueOf(monitorId));
                    } else {
                        ret = error;
                    }
                } else {
                    ret = error;
                }
            } else
                ret = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
        }
        log("unbindDisplayDevice2OT Ret=" + ret + " displayDeviceId_" + displayId + " monitorId_" + monitorId);
        return ret;
    }

    /**
     * Returns 65535 when there is no unit, which callers treat as invalid. For product id 1904, a
     * source id below count selects its own slot; any other id, or any other product, falls back
     * to slot 0. With count 1, sources 0 and 2 both map to node 3.
     */
    public final Integer getInputNodeId(final Integer sourceId) {
        InputNodeUnit unit = this.inputNodeUnit;
        if (unit == null) return 65535;
        final int[] tempList = (int[]) unit.nodeIds;
        return productId.intValue() == 1904 ? sourceId.intValue() < unit.count ? tempList[sourceId.intValue()] : tempList[0] : tempList[0];
    }

    /**
     * Binds source 0 to the given display device with class 1, type 60 and records it under key 0.
     * If source 0 is already bound to that device, success returns without sending anything. That
     * makes the repeated calls in controlMonitorPnp's retry loop cheap.
     */
    public final ResultCode setSourceBinding(final int displayDeviceId) {
        Integer opId = ControlOp.SMIDC_CONTROL_BIND_SOURCE_2_DISPLAY_DEVICE.value;
        Integer one = 1;
        Integer zero = 0;
        if (sourceBindingMap.containsKey(zero) && Objects.equals(sourceBindingMap.get(zero), Integer.valueOf(displayDeviceId)))
            return ResultCode.SMIDC_NO_ERROR;
        ResultCode retValue;
        synchronized (commandLock) {
            DataClass dataClass = DataClass.SMIDC_DATA_CLASS_CONTROL;
            ControlOp op = ControlOp.SMIDC_CONTROL_BIND_SOURCE_2_DISPLAY_DEVICE;
            ResultCode sendResult = sendCommand(zero, displayDeviceId, zero, one, opId, one, null);
            retValue = ResultCode.SMIDC_NO_ERROR;
            if (sendResult != retValue) {
                log("bindSource2DisplayDevice sendCommand Error Ret=" + sendResult);
                return sendResult;
            }
            final ByteBuffer reply = (ByteBuffer) responseQueue.poll(opId, 3L);
            if (reply != null) {
                ResultCode error = ResultCode.SMIDC_BIND_SOURCE_2_DISPLAY_DEVICE_ERROR;
                final PacketHeader header = PacketHeader.parse(reply.array());
                if (header.status == 0) {
                    Integer classId = CommandIds.dataClassOf(header.command);
                    Integer typeId = header.command & 0xff;
                    if (DataClass.valueMap.get(classId) == dataClass && ControlOp.valueMap.get(typeId) == op) {
                        sourceBindingMap.put(zero, displayDeviceId);
                    } else {
                        retValue = error;
                    }
                } else {
                    retValue = error;
                }
            } else
                retValue = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
        }
        log("bindSource2DisplayDevice Ret=" + retValue + " sourceID_0 DispalyDeviceId_" + displayDeviceId);
        return retValue;
    }

    /**
     * Returns frame counter 0 as it was before the call and increments the counter of every bound
     * source, under the frameCounters monitor. Example: with only source 0 bound and its counter
     * at 5, it returns 5 and leaves 6. With nothing bound it returns 0 and counts nothing.
     * toIntExact throws once the counter exceeds the int range.
     */
    @Override
    public final Integer nextFrameIndex() {
        if (!sourceBindingMap.keySet().isEmpty()) {
            Integer frameIndex;
            synchronized (frameCounters) {
                int current = Math.toIntExact(frameCounters[0]);
                for (Integer idx : sourceBindingMap.keySet())
                    frameCounters[idx] += 1L;
                frameIndex = current;
            }
            return frameIndex;
        }
        return 0;
    }

    /**
     * Handles unsolicited packets. The header must carry packetMagic, and the low byte of the
     * command word is looked up in NotificationType. The switch uses the enum ordinal, so
     * reordering NotificationType constants changes which branch runs.
     */
    public final void handleNotification(final ByteBuffer buffer) {
        final PacketHeader header = PacketHeader.parse(buffer.array());
        if (header == null)
            return;
        if (!Arrays.equals(header.magic, packetMagic)) {
            log("Received invalid notification");
            return;
        }
        Integer idx = header.command & 0xff;
        final NotificationType notification = (NotificationType) NotificationType.codesByValue.get(idx);
        log("Receive notification " + notification);
        switch (notification == null ? -1 : notification.ordinal()) {
            case 1:
                if (monitorPnpEnabled) {
                    log("SMIDC_NOTIFICATION_MONITOR_PNP");
                    PortMap newPortMap = new PortMap();
                    // Three port bytes at offsets 36 to 38. The low nibble picks the slot and the
                    // whole signed byte is stored, so 0x12 lands at index 2 as 18 and 0x85 lands
                    // at index 5 as -123. A byte of -18, unsigned 238, is skipped.
                    for (int i = 0; i < 3; i++) {
                        byte port = buffer.get(i + 36);
                        int portIndex = port & 0xf;
                        if (port != -18 && portIndex < newPortMap.ports.length) {
                            newPortMap.ports[portIndex] = (int) port;
                        }
                    }
                    for (int i = 0; i < 9; i++) {
                        int targetId = newPortMap.ports[i];
                        log("VPort[" + i + "]: 0x" + Integer.toHexString(targetId) + (targetId != VportIndex.VPORT_INDEX_INV.index ? " <-> " + targetId : ""));
                    }
                    // Only a changed map is stored. Removing before posting keeps at most one
                    // portUpdateTask queued during bursts, and nothing is scheduled while active
                    // is false.
                    if (!portMap.equals(newPortMap)) {
                        portMap = newPortMap;
                        log("Monitor status is changed");
                        synchronized (this) {
                            BaseSmiAdapter.monitorChanged = true;
                            BaseSmiAdapter.modeChanged = true;
                        }
                        if (active) {
                            mainHandler.removeCallbacks(portUpdateTask);
                            mainHandler.post(portUpdateTask);
                        }
                        return;
                    }
                    log("Monitor status is unchanged.");
                }
                return;
            case 9:
                // Ordinal 9 packets go, with their buffer, to DispatchRunnable code 11 on the
                // looper thread, so the caller does not wait for them to be handled.
                new Handler(looperThread.getLooper()).post(new DispatchRunnable(this, 11, buffer));
                return;
            case 12:
                log("ACHIEVE SMIDC_NOTIFICATION_CLIENT_HEARTBEAT");
                return;
            default:
                log("Unsupport operation " + notification);
        }
    }

    @Override
    public final ResultCode queryStatus() {
        // Always returns null, so callers must handle a missing status.
        return null;
    }

    /**
     * Reads the serial with class 0, type 47 and accepts only a 28-byte payload: 24 serial bytes
     * at offset 32 and 4 suffix bytes at offset 56. If the serial matches serialInfo.factorySerial
     * or placeholderSerial, a new one is built and written back with class 1, type 46. Any other
     * serial is left unchanged.
     */
    public final void updateSerialNumber() {
        Integer one = 1;
        Integer queryOpId = ControlCommand.SMIDC_QUERY_SERIAL_NUM.value;
        Integer zero = 0;
        UsbTransfer connection = this.usbConnection;
        ObjectPair pair;
        getSerialNumber:
        {
            if (connection != null && connection.isOpen()) {
                ResultCode failure;
                synchronized (commandLock) {
                    DataClass dataClass = DataClass.SMIDC_DATA_CLASS_QUERY;
                    ControlCommand query = ControlCommand.SMIDC_QUERY_SERIAL_NUM;
                    ResultCode sendResult = sendCommand(zero, zero, zero, zero, queryOpId, one, null);
                    ResultCode ok = ResultCode.SMIDC_NO_ERROR;
                    if (sendResult != ok) {
                        log("getSerialNumber failed");
                        pair = new ObjectPair(sendResult, null);
                        break getSerialNumber;
                    }
                    final ByteBuffer reply = (ByteBuffer) responseQueue.poll(queryOpId, 3L);
                    if (reply != null) {
                        failure = ResultCode.SMIDC_GET_SERAIL_NUMBER_ERROR;
                        final PacketHeader header = PacketHeader.parse(reply.array());
                        if (header.status == 0) {
                            Integer classId = CommandIds.dataClassOf(header.command);
                            Integer typeId = header.command & 0xff;
                            if (DataClass.valueMap.get(classId) == dataClass && ControlCommand.valueMap.get(typeId) == query && header.payloadSize == 28) {
                                // 24-byte serial number followed by a 4-byte suffix
                                serialInfo.serial = ByteBuffer.allocate(24).put(reply.array(), 32, 24);
                                serialInfo.serialSuffix = ByteBuffer.allocate(4).put(reply.array(), 56, 4);
                                ((Buffer) serialInfo.serial).flip();
                                ((Buffer) serialInfo.serialSuffix).flip();
                                Integer length = header.payloadSize;
                                pair = new ObjectPair(ok, length);
                                break getSerialNumber;
                            }
                        }
                    } else {
                        failure = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
                    }
                }
                pair = new ObjectPair(failure, null);
            } else {
                pair = new ObjectPair(ResultCode.SMIDC_PARAMETER_ERROR, null);
            }
        }
        ResultCode ok = ResultCode.SMIDC_NO_ERROR;
        if (pair.key == ok && pair.value != null) {
            if (!serialInfo.serial.equals(serialInfo.factorySerial)) {
                if (!serialInfo.serial.equals(serialInfo.placeholderSerial)) {
                    log("Don't need to change SerialNumber!");
                    return;
                }
            }
            Charset charset = StandardCharsets.UTF_8;
            log("need change SerialNumber old SerialNumber is ".concat(new String(((ByteBuffer) serialInfo.serial).array(), charset)));
            Date date = new Date();
            // SS pads milliseconds to at least two digits; only the first 8 characters are kept. For
            // example 14:03:07.045 gives 14030745, and .123 milliseconds gives 14030712.
            String time = new SimpleDateFormat("HHmmssSS").format(date).substring(0, 8);
            ByteOrder order = ByteOrder.LITTLE_ENDIAN;
            // Seed bytes plus time bytes must fit in 24 or put throws BufferOverflowException. Any
            // unused trailing bytes stay zero.
            serialInfo.serial = ByteBuffer.allocate(24).order(order).put(serialNumberSeed.toUpperCase().getBytes(charset)).put(time.getBytes(charset));
            Integer setOpId = ControlOp.SMIDC_CONTROL_SET_SERIAL_NUM.value;
            ByteBuffer buffer = ByteBuffer.allocate(24).order(order).put(((ByteBuffer) serialInfo.serial).array());
            DataClass dataClass;
            ControlOp op;
            ResultCode ret;
            synchronized (commandLock) {
                dataClass = DataClass.SMIDC_DATA_CLASS_CONTROL;
                op = ControlOp.SMIDC_CONTROL_SET_SERIAL_NUM;
                ret = sendCommand(zero, zero, zero, one, setOpId, one, buffer.array());
            }
            // A failed write is only logged; the poll that follows still waits for a type 46
            // reply.
            if (ret != ok)
                log("setSerialNumber Failed");
            final ByteBuffer reply = (ByteBuffer) responseQueue.poll(setOpId, 3L);
            if (reply != null) {
                final PacketHeader header = PacketHeader.parse(reply.array());
                if (header.status != 0) {
                    log("setSerialNumber Failed!");
                    return;
                }
                Integer classId = CommandIds.dataClassOf(header.command);
                Integer typeId = header.command & 0xff;
                if (DataClass.valueMap.get(classId) == dataClass && ControlOp.valueMap.get(typeId) == op) {
                    log("setSerialNumber Succeed!");
                }
            }
        }
    }

    /**
     * Routes by format. JPEG goes to every bound source; H.264 goes to source 0 with
     * contentChanged as the reload flag. YUV 4:2:0 is refused with a render error, and any other
     * format gets SMIDC_ERROR_UNSUPPORTED. compressedFlags becomes the frame index, so both JPEG
     * calls behave the same: the first passes 17 as the flag byte, and the index is truncated to
     * int either way.
     */
    @Override
    public final ResultCode sendFrame(ByteBuffer data, Rect rect, FrameFormat frameFormat, long compressedFlags, byte frameReloadType, boolean contentChanged) {
        if (frameFormat == FrameFormat.SMIDC_JPEG) {
            if (frameReloadType == 17)
                return sendJpegFrame(Integer.MAX_VALUE, data.array(), rect, compressedFlags, (byte) 17);
            return sendJpegFrame(Integer.MAX_VALUE, data.array(), rect, (int) compressedFlags, frameReloadType);
        }
        if (frameFormat == FrameFormat.SMIDC_H264)
            return sendH264Frame(0, data.array(), rect, compressedFlags, contentChanged);
        if (frameFormat == FrameFormat.SMIDC_YUV_420)
            return ResultCode.SMIDC_FRAME_STREAM_DECODING_RENDER_ERROR;
        return ResultCode.SMIDC_ERROR_UNSUPPORTED;
    }

    /**
     * Prepares FwLog_770 under the app cache directory, creates or truncates fw.txt in it, and
     * starts a FwLogWriter2 thread. That thread receives the file's channel, two empty references,
     * a one-element counter and the folder path. The channel is not closed here.
     */
    public final void createFwLogFile() throws FileNotFoundException {
        AtomicReference state = new AtomicReference<>(), currentBuffer = new AtomicReference<>();
        final String separator = File.separator;
        final String folderName = ApplicationContextProvider.instance.getContext().getCacheDir() + separator + "FwLog_770";
        File file = new File(folderName);
        try {
            // If neither mkdir nor createNewFile succeeds, an AssertionError is thrown. It is an
            // Error, so the Exception catch in requestFirmwareLog does not stop it.
            if (!file.exists() && !file.mkdir() && !file.createNewFile()) {
                throw new AssertionError("Can't create " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            CrashReporter.report(e);
            return;
        }
        final String path = folderName + separator + "fw.txt";
        final FileChannel channel = new FileOutputStream(path).getChannel();
        final Integer[] counter = {0};
        new Thread(new FwLogWriter2(this, state, currentBuffer, counter, channel, folderName)).start();
    }

    /**
     * Resets the static resolution to 1920x1080 and reruns hot-plug handling when either current
     * dimension differs from those values. For example 2560x1440, 1920x1200 and 2560x1080 all
     * trigger it, while 1920x1080 does not.
     */
    @Override
    public final void changeMaxResolution() {
        log("<----changeMaxResolution---->");
        if (BaseSmiAdapter.resolution.getWidth() != 1920 || BaseSmiAdapter.resolution.getHeight() != 1080) {
            BaseSmiAdapter.resolution = new Size(1920, 1080);
            BaseSmiAdapter.monitorChanged = true;
            handlePortPnp();
        }
    }

    @Override
    public final ResultCode applyResolution(Size size, Double scale) {
        return null;
    }

    /**
     * Type 2 returns JPEG options: quality, subsampling and split-screen off. Type 3 returns
     * options for a video encoder. Any other type returns null.
     */
    @Override
    public final EncoderParams getEncoderParams(final int type) {
        Integer jpegQuality = 95;
        Integer reducedQuality = 90;
        Integer one = 1;
        Integer zero = 0;
        SubsampleMode defaultSubsampleMode = SubsampleMode.TJSAMP_422;
        Map<Integer, SubsampleMode> subsampleModes = this.subsampleModes;
        SubsampleMode subsample420 = SubsampleMode.TJSAMP_420;
        if (type == 2) {
            EncoderParams value = new EncoderParams(9);
            Hashtable options = value.options;
            // The endpoint's max packet size picks the quality table. At 1024 the quality drops to
            // 90 only above 1,440,000 pixels. At 512 it is 85 from 1,440,000 pixels and 90 from
            // 921,600. Any other size gets 98. Example: 1920x1080 is 2,073,600 pixels, giving 90
            // on a 1024-byte endpoint and 85 on a 512-byte one.
            if (frameEndpoint.getMaxPacketSize() == 1024) {
                if (width * height > 1440000)
                    jpegQuality = reducedQuality;
            } else if (frameEndpoint.getMaxPacketSize() != 512) {
                jpegQuality = 98;
            } else {
                int pixels = width * height;
                if (pixels >= 1440000)
                    jpegQuality = 85;
                else if (pixels >= 921600)
                    jpegQuality = reducedQuality;
            }
            options.put("jpeg-quality", jpegQuality);
            // Stored as the enum ordinal: TJSAMP_422 by default, or TJSAMP_420 when algorithmMode
            // is 3.
            options.put("color-subsamp", (BaseSmiAdapter.algorithmMode != 3 ? subsampleModes.getOrDefault(one, defaultSubsampleMode) : subsample420).ordinal());
            options.put("support-split-screen", zero);
            return value;
        }
        // A fixed 64,000,000 bit/s, 60 fps configuration. Keys are added only on API levels that
        // accept them: Q for max-bframes, S for frame drop and QP bounds, TIRAMISU for average QP.
        if (type == 3) {
            EncoderParams value = new EncoderParams(9);
            Hashtable options = value.options;
            options.put("color-subsamp", (BaseSmiAdapter.algorithmMode != 3 ? subsampleModes.getOrDefault(one, defaultSubsampleMode) : subsample420).ordinal());
            options.put("i-frame-interval", zero);
            options.put("bitrate", 64000000);
            options.put("rotation-degrees", zero);
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.Q) {
                options.put("max-bframes", zero);
            }
            if (sdk >= Build.VERSION_CODES.S)
                options.put("allow-frame-drop", one);
            options.put("frame-rate", 60);
            if (sdk >= Build.VERSION_CODES.TIRAMISU)
                options.put("video-qp-average", 23);
            if (sdk >= Build.VERSION_CODES.S) {
                options.put("video-qp-min", 18);
                options.put("video-qp-max", 28);
            }
            return value;
        }
        return null;
    }

    /**
     * Sends class 1, type 1 to every bound target with one payload byte. The byte is 0 only when
     * switching on while monitorEnabled is set, so an "on" request becomes "off" when monitors are
     * disabled. A failed send or a missing reply resets the USB device, raises message 32 and
     * returns, leaving later targets untouched. With no bound targets nothing is sent, but the
     * on/off status message still goes out.
     */
    @Override
    public final ResultCode monitorControl(boolean enter) {
        Integer zero = 0;
        Integer one = 1;
        log("[monitorControl] %s  start", enter ? " on " : " off ");
        ResultCode ret = ResultCode.SMIDC_NO_ERROR;
        Integer disabled = enter && BaseSmiAdapter.monitorEnabled ? zero : one;
        for (Integer targetId : targetDisplayMap.keySet()) {
            Integer displayDeviceId = targetDisplayMap.get(targetId);
            ResultCode ok;
            synchronized (commandLock) {
                DataClass dataClass = DataClass.SMIDC_DATA_CLASS_CONTROL;
                ControlOp op = ControlOp.SMIDC_CONTROL_MONITOR_CONTROL;
                ResultCode sendResult = sendCommand(zero, displayDeviceId, targetId, one, one, one, ByteBuffer.allocate(1).put(disabled.byteValue()).array());
                ok = ResultCode.SMIDC_NO_ERROR;
                if (sendResult != ok) {
                    log("[monitorControl] %s | targetId_%s sendCommand Error ret=%s", enter ? "on" : "off", targetId, sendResult);
                    UsbTransfer connection = this.usbConnection;
                    if (connection != null)
                        connection.resetDevice();
                    MessageBus.post(32, sendResult, AppConfig.serviceCallbacks);
                    return sendResult;
                }
                final ByteBuffer buffer = (ByteBuffer) responseQueue.poll(one, 3L);
                if (buffer != null) {
                    ret = enter ? ResultCode.SMIDC_MONITOR_TURN_ON_ERROR : ResultCode.SMIDC_MONITOR_TURN_OFF_ERROR;
                    final PacketHeader header = PacketHeader.parse(buffer.array());
                    if (header.status == 0) {
                        Integer classId = CommandIds.dataClassOf(header.command);
                        Integer typeId = header.command & 0xff;
                        if (DataClass.valueMap.get(classId) == dataClass && ControlOp.valueMap.get(typeId) == op) {
                            ret = ok;
                        }
                    }
                } else {
                    ret = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
                    UsbTransfer connection = this.usbConnection;
                    if (connection != null)
                        connection.resetDevice();
                    MessageBus.post(32, ret, AppConfig.serviceCallbacks);
                }
            }
            if (ret != ok) {
                log("[monitorControl] %s | targetId_%s sendCommand Error ret=%s", enter ? "on" : "off", targetId, ret);
                return ret;
            }
            log("[monitorControl] %s | targetId_%s success", enter ? "on" : "off", targetId);
        }
        // pendingKeyFrame makes the next reload H.264 frame carry sequence 1. The listener and
        // message 22/4 announce monitors on. Message 22/5 announces off, including when "on" was
        // requested while monitors were disabled.
        if (enter && BaseSmiAdapter.monitorEnabled) {
            BaseSmiAdapter.pendingKeyFrame = true;
            Optional.ofNullable((DeviceCallback) callbackRef.get()).ifPresent(new MonitorStatusConsumer());
            log("Send MessageHandle.SMI_MONITOR_STATUS.MONITOR_ON");
            MessageBus.post(22, 4, AppConfig.serviceCallbacks);
        } else {
            log("Send MessageHandle.SMI_MONITOR_STATUS.MONITOR_OFF");
            MessageBus.post(22, 5, AppConfig.serviceCallbacks);
        }
        log("[monitorControl] %s  end", enter ? " on " : " off ");
        return ret;
    }

    /**
     * Stores elapsedRealtimeNanos in recvTimestamps at the frame's ring slot. onFrameTransferred
     * later subtracts it from sendTimestamps to get latency. MAX_VALUE records the time for every
     * bound source. sourceId must be 0..2 to fit the arrays.
     */
    @Override
    public void recordSendTime(Integer frameIndex, Integer sourceId) {
        if (sourceId.intValue() == Integer.MAX_VALUE) {
            for (Integer boundSource : sourceBindingMap.keySet())
                recordSendTime(frameIndex, boundSource);
            return;
        }
        recvTimestamps[sourceId.intValue()][frameIndex.intValue() % 256] = SystemClock.elapsedRealtimeNanos();
    }

    /**
     * Only bulk endpoints (type 2, USB_ENDPOINT_XFER_BULK) are considered. The first OUT endpoint
     * (direction 0) goes to inEndpoint, which carries commands, and any later OUT endpoint to
     * frameEndpoint, which carries frames. The IN endpoint (0x80) goes to outEndpoint. Succeeds
     * only when all three are found.
     */
    @Override
    public boolean findEndpoints(final UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == 2) {
                if (ep.getDirection() == 0)
                    if (inEndpoint == null)
                        inEndpoint = usbInterface.getEndpoint(i);
                    else
                        frameEndpoint = usbInterface.getEndpoint(i);
                else
                    if (ep.getDirection() == 0x80) outEndpoint = usbInterface.getEndpoint(i); // Input from the device.
                    else MessageBus.post(130, "The requested USB direction isn't supported", AppConfig.serviceCallbacks);
            }
        }
        return inEndpoint != null && outEndpoint != null && frameEndpoint != null;
    }

    /**
     * Sets the attach state of all virtual ports at once: target Integer.MAX_VALUE, class 1, type
     * 69, payload 0 to attach and 1 to detach. Send failures and timeouts reset the USB device and
     * raise message 32. A non-zero reply status becomes the ResultCode for the byte at offset 32,
     * which may be null if no code matches.
     */
    @Override
    public final ResultCode vportControl(final boolean attach) {
        Integer opId = ControlOp.SMIDC_CONTROL_SET_VPORT_ATTACH_STATE.value;
        Integer one = 1;
        Integer zero = 0;
        log("vportControl " + (attach ? " attach " : " dettach ") + "start");
        Integer flag = attach ? zero : one;
        ResultCode ok;
        ResultCode ret;
        synchronized (commandLock) {
            Integer allTargets = Integer.MAX_VALUE;
            DataClass dataClass = DataClass.SMIDC_DATA_CLASS_CONTROL;
            ControlOp op = ControlOp.SMIDC_CONTROL_SET_VPORT_ATTACH_STATE;
            ResultCode sendResult = sendCommand(zero, zero, allTargets, one, opId, one, ByteBuffer.allocate(1).put(flag.byteValue()).array());
            ok = ResultCode.SMIDC_NO_ERROR;
            if (sendResult != ok) {
                log("VportControl sendCommand Error ret=" + sendResult);
                UsbTransfer connection = this.usbConnection;
                if (connection != null)
                    connection.resetDevice();
                MessageBus.post(32, sendResult, AppConfig.serviceCallbacks);
                return sendResult;
            }
            final ByteBuffer buffer = (ByteBuffer) responseQueue.poll(opId, 3L);
            if (buffer != null) {
                if (attach) {
                    ret = ResultCode.SMIDC_MONITOR_TURN_ON_ERROR;
                } else {
                    ret = ResultCode.SMIDC_MONITOR_TURN_OFF_ERROR;
                }
                final PacketHeader header = PacketHeader.parse(buffer.array());
                if (header.status == 0) {
                    Integer classId = CommandIds.dataClassOf(header.command);
                    Integer typeId = header.command & 0xff;
                    if (DataClass.valueMap.get(classId) == dataClass && ControlOp.valueMap.get(typeId) == op) {
                        ret = ok;
                    }
                } else {
                    Integer code = Byte.toUnsignedInt(buffer.get(32));
                    ret = (ResultCode) ResultCode.valueMap.get(code);
                }
            } else {
                ret = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
                UsbTransfer connection = this.usbConnection;
                if (connection != null)
                    connection.resetDevice();
                MessageBus.post(32, ret, AppConfig.serviceCallbacks);
            }
        }
        log("VportControl target_ all ret: " + ret);
        if (ret != ok) {
            log("VportControl sendCommand Error ret=" + ret);
            return ret;
        }
        if (attach)
            log("SMIDC target_ all VportAttached success");
        else
            log("SMIDC target_ all VportDetached success");
        log("vportControl " + (attach ? " attach " : " dettach ") + "end");
        return ret;
    }

    /**
     * MAX_VALUE with a non-negative index repeats the call for each bound source. For a bound
     * source the method stamps sendTimestamps, stores the index in frameIndices, notifies the
     * listener with FrameCallback kind 1 and increments pendingCount. Frame 1's stamp is also kept
     * in firstFrameTimes.
     */
    @Override
    public void onFrameTransferred(Integer frameIndex, Integer sourceId) {
        int source = sourceId;
        ConcurrentHashMap<Integer, Integer> bindings = this.sourceBindingMap;
        if (source == Integer.MAX_VALUE && frameIndex.intValue() >= 0) {
            for (Integer boundSource : bindings.keySet())
                onFrameTransferred(frameIndex, boundSource);
        } else {
            int index = frameIndex;
            AtomicReference reference = callbackRef;
            if (index >= 0 && bindings.containsKey(sourceId)) {
                long[][] sendTimestamps = this.sendTimestamps;
                sendTimestamps[sourceId][frameIndex % 256] = SystemClock.elapsedRealtimeNanos();
                frameIndices[sourceId] = frameIndex;
                Optional.ofNullable((DeviceCallback) reference.get()).ifPresent(new FrameCallback(frameIndex, 1));
                AtomicInteger counter = pendingCount;
                counter.incrementAndGet();
                if (frameIndex == 1) {
                    firstFrameTimes[sourceId] = sendTimestamps[sourceId][frameIndex % 256];
                }
                // Latency in nanoseconds is sendTimestamps minus recvTimestamps for the same ring
                // slot. A slot that recordSendTime never wrote for this frame still holds 0 or an
                // older frame's time.
                long latencyCostTime = sendTimestamps[sourceId][frameIndex % 256] - recvTimestamps[sourceId][frameIndex % 256];
                latencySums[sourceId] += latencyCostTime;
                // Logs on every 256th frame, such as 256 and 512. The average divides this
                // source's latency sum by pendingCount, which counts transfers for all sources, and
                // converts to milliseconds.
                if (frameIndex > 0 && frameIndex % 256 == 0)
                    log("VIEW[" + sourceId + "] Frame transferred: " + frameIndex + "  latencyCostTime: " + latencyCostTime / 1000000L + " Average latency: " + latencySums[sourceId] / counter.get() / 1000000L);
            } else if (frameIndex == 0 && bindings.containsKey(sourceId)) {
                Optional.ofNullable((DeviceCallback) reference.get()).ifPresent(new FrameCallback(frameIndex, 2));
            }
        }
    }

    /**
     * Powers the device through setPowerStatus first and stops on a timeout, since setPowerStatus
     * has already reset the USB device. Then class 1, type 20 is sent without awaiting a reply. A
     * failed write resets the USB device and raises message 32 with the numeric code.
     */
    @Override
    public final ResultCode resetDevice() {
        Integer zero = 0;
        log("[ResetDevice] start");
        ResultCode result = setPowerStatus();
        if (result == ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT) {
            return result;
        }
        ResultCode resetResult;
        synchronized (commandLock) {
            resetResult = sendCommand(zero, zero, zero, 1, 20, zero, null);
        }
        if (resetResult != ResultCode.SMIDC_NO_ERROR) {
            UsbTransfer connection = this.usbConnection;
            if (connection != null)
                connection.resetDevice();
            MessageBus.post(32, resetResult.code, AppConfig.serviceCallbacks);
        }
        log("[RestDevice] end ret=%s", resetResult);
        return resetResult;
    }

    @Override
    public final int updateFirmwareFull() {
        return 0;
    }

    @Override
    public final int updateBootloader() {
        return 0;
    }

    /**
     * Chooses the intermediate image when VersionUtils.compare places the device's firmwareVersion
     * below versionString, and the full image otherwise. Sends it as one packet with command
     * word 518 = 0x206 (class 2, type 6, flag 0), so no reply is read. Returns -1 when the
     * connection is closed, the image or node is missing, or bulkTransfer reports 0 or less within
     * 1000 ms. Otherwise it returns 0.
     */
    @Override
    public final int updateFirmwareOnly() {
        UsbTransfer connection = this.usbConnection;
        if (connection != null && connection.isOpen()) {
            byte[] firmware;
            if (VersionUtils.compare(firmwareVersion, versionString, 4) < 0)
                firmware = FirmwareLoader.loadBinary(2097152, "Firmware770/smi_app_intermediate.bin");
            else
                firmware = FirmwareLoader.loadBinary(2097152, "Firmware770/smi_app.bin");
            if (firmware == null)
                return -1;
            log("UpdateFWOnly load binary: " + firmware.length);
            Integer nodeId = getInputNodeId(0);
            if (nodeId.intValue() == 65535) {
                log("sendPackage InputNodeId is invalid");
                return -1;
            }
            final PacketHeader header = new PacketHeader();
            header.magic = packetMagic;
            header.version = 1;
            header.inputNode = inputNodeId;
            header.command = 518;
            header.headerSize = 32;
            header.displayDeviceId = 0;
            header.targetId = 0;
            header.targetInput = nodeId.intValue() >> 8;
            header.payloadSize = firmware.length;
            header.build();
            byte[] packet = header.buildWithPayload(firmware);
            if (packet != null && packet.length != 0) {
                UsbTransfer current = this.usbConnection;
                if (current != null && current.isOpen()) {
                    if (this.usbConnection.bulkTransfer(inEndpoint, packet, packet.length, 1000) <= 0)
                        return -1;
                    log("Start update FW only!");
                }
                return 0;
            }
        }
        return -1;
    }

    /**
     * Sends class 1, type 25 with display id 0 to the target of each connected port that has a
     * binding. The write result is ignored and only the polled reply sets retValue. The method
     * therefore returns the outcome for the last target handled, or SMIDC_NO_ERROR if none was
     * handled.
     */
    @Override
    public final ResultCode clearScreen() {
        Integer opId = ControlOp.SMIDC_CONTROL_CLEAR_SCREEN.value;
        Integer one = 1;
        Integer zero = 0;
        log("clear_screen start");
        ResultCode retValue = ResultCode.SMIDC_NO_ERROR;
        final Integer[] ports = getConnectedPorts(this.portMap);
        for (int i = 0; i < ports.length; i++) {
            PortMap portMap = this.portMap;
            int portIndex = ports[i];
            Integer targetId = portMap.ports[portIndex];
            int target = targetId;
            if (target != VportIndex.VPORT_INDEX_INV.index && targetDisplayMap.containsKey(targetId)) {
                synchronized (commandLock) {
                    DataClass dataClass = DataClass.SMIDC_DATA_CLASS_CONTROL;
                    ControlOp op = ControlOp.SMIDC_CONTROL_CLEAR_SCREEN;
                    sendCommand(zero, zero, targetId, one, opId, one, null);
                    final ByteBuffer buffer = (ByteBuffer) responseQueue.poll(opId, 3L);
                    if (buffer != null) {
                        retValue = ResultCode.SMIDC_CLEAR_SCREEN_ERROR;
                        final PacketHeader header = PacketHeader.parse(buffer.array());
                        if (header.status == 0) {
                            Integer classId = CommandIds.dataClassOf(header.command);
                            Integer typeId = header.command & 0xff;
                            if (DataClass.valueMap.get(classId) == dataClass && ControlOp.valueMap.get(typeId) == op) {
                                retValue = ResultCode.SMIDC_NO_ERROR;
                            }
                        }
                    } else
                        retValue = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
                }
                log("clear_screen target_" + target + " ret: " + retValue);
            }
        }
        log("clear_screen end");
        return retValue;
    }

    /**
     * Closes the pending UsbRequest before the base class closes the connection. Holding lock
     * keeps openConnection from running in between.
     */
    @Override
    public void closeConnection() {
        synchronized (lock) {
            if (pendingRequest != null)
                pendingRequest.close();
            super.closeConnection();
        }
    }

    /**
     * Runs one call at a time because it synchronises on targetDisplayMap. Without an encoder only
     * the port indicator is updated. Otherwise controlMonitorPnp rebuilds the bindings. If targets
     * remain and monitors are enabled, a not-ready encoder gets portPnpTask posted. A ready
     * encoder is resized after a mode change in algorithm mode 2 or 3, with DelayedTask(5) posted
     * 500 ms later.
     */
    @Override
    public void handlePortPnp() {
        log("doPortPnp");
        synchronized (targetDisplayMap) {
            updatePortIndicator();
            if (screenEncoder == null || controlMonitorPnp(portMap)) {
                if (!targetDisplayMap.isEmpty() && BaseSmiAdapter.monitorEnabled && screenEncoder != null) {
                    if (!ready.get()) {
                        handler.post(portPnpTask);
                    } else if (BaseSmiAdapter.monitorChanged && getConnectedPorts(portMap).length > 0) {
                        if (BaseSmiAdapter.resolutionChanged) {
                            if (AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 2) || AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 3)) {
                                ScreenEncoder encoder = this.screenEncoder;
                                if (encoder != null) {
                                    try {
                                        encoder.resetResolution(width, height);
                                    } catch (InvalidObjectException e) {
                                        // The encoder's InvalidObjectException is rethrown
                                        // unchecked on the calling thread.
                                        throw new RuntimeException(e);
                                    }
                                    handler.postDelayed(new DelayedTask(5), 500L);
                                }
                            }
                        } else {
                            // With an encoder present, isNull is false, so both flags are cleared
                            // once a monitor change needs no resize.
                            BaseSmiAdapter.monitorChanged = Objects.isNull(screenEncoder);
                            BaseSmiAdapter.modeChanged = Objects.isNull(screenEncoder);
                        }
                    }
                }
            }
        }
    }

    /**
     * Under lock, opens the base connection, prepares a UsbRequest on frameEndpoint and starts
     * the reader. If frameEndpoint or the connection is missing, nothing is started and the device
     * is logged as detached. A NullPointerException from createRequest is recorded, but the reader
     * still starts.
     */
    @Override
    public void openConnection() {
        synchronized (lock) {
            super.openConnection();
            UsbEndpoint endpoint = frameEndpoint;
            UsbTransfer connection;
            if (endpoint != null && (connection = this.usbConnection) != null) {
                try {
                    pendingRequest = connection.createRequest(endpoint);
                } catch (NullPointerException e) {
                    CrashLogger.report(e);
                    log("null object reference " + e.toString());
                }
                startUsbReader();
            } else {
                log(" The USB device has been detached!");
            }
        }
    }

    /**
     * Snapshot of the width, height, depth and refresh last chosen in controlMonitorPnp.
     */
    @Override
    public final ModeInfo getModeInfo() {
        return new ModeInfo(width, height, colorDepth, refreshRate);
    }

    /**
     * Queries class 0, type 5 and returns the result paired with a copy of the payload. The copy's
     * position is left at its end, so readers must flip it or use array(). On success message 6
     * names the codec VPU in algorithm mode 3 and JPU otherwise. A non-zero status maps byte 32 to
     * a ResultCode, possibly null.
     */
    @Override
    public final ObjectPair getDeviceCaps() {
        Integer opId = ControlCommand.SMIDC_QUERY_HARDWARE_CAPABILITIES.value;
        Integer zero = 0;
        ByteBuffer capabilities;
        ResultCode ret;
        synchronized (commandLock) {
            DataClass dataClass = DataClass.SMIDC_DATA_CLASS_QUERY;
            ControlCommand query = ControlCommand.SMIDC_QUERY_HARDWARE_CAPABILITIES;
            ResultCode sendResult = sendCommand(zero, zero, zero, zero, opId, 1, null);
            ret = ResultCode.SMIDC_NO_ERROR;
            capabilities = null;
            if (sendResult != ret) {
                log("getDeviceCaps sendCommand Error Ret=" + sendResult);
                return new ObjectPair(sendResult, null);
            }
            final ByteBuffer reply = (ByteBuffer) responseQueue.poll(opId, 3L);
            if (reply != null) {
                ResultCode error = ResultCode.SMIDC_GET_HARDWARE_CAPS_ERROR;
                final PacketHeader header = PacketHeader.parse(reply.array());
                if (header.status == 0) {
                    Integer classId = CommandIds.dataClassOf(header.command);
                    Integer typeId = header.command & 0xff;
                    if (DataClass.valueMap.get(classId) == dataClass && ControlCommand.valueMap.get(typeId) == query) {
                        capabilities = ByteBuffer.allocate(header.payloadSize).put(reply.array(), 32, header.payloadSize);
                        if (AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 3))
                            MessageBus.post(6, "VPU", AppConfig.serviceCallbacks);
                        else
                            MessageBus.post(6, "JPU", AppConfig.serviceCallbacks);
                    } else {
                        ret = error;
                    }
                } else {
                    Integer code = Byte.toUnsignedInt(reply.get(32));
                    ret = (ResultCode) ResultCode.valueMap.get(code);
                    log("getDeviceCaps failed ret = " + ret);
                }
            } else
                ret = ResultCode.SMIDC_WAIT_RESPONSE_TIMEOUT;
        }
        log("getDeviceCaps Ret=" + ret);
        return new ObjectPair(ret, capabilities);
    }

    /**
     * True for every dockType except the Wi-Fi dock type. The field starts as SMIDC_DOCK_TYPE.
     */
    @Override
    public final boolean isNotWifiDock() {
        return dockType != SmiDeviceType.SMIDC_WIFI_DOCK_TYPE;
    }
}
