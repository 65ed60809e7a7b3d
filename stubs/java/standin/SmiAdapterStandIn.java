/*
 * Stand-in for the SMI USB display adapter (vendor 0x90C, product 0x770, "SMIC" packets) that
 * DeviceService opens through SmiUsbAdapter. It is the device side only, no rebuild of it: it takes
 * what the host writes on its two bulk OUT endpoints (commands on 0x01, frames on 0x02), answers
 * from its own state as the host's code reads the protocol and
 * queues what it sends on its bulk IN endpoint (0x81), one message per read of at most 1 KiB.
 * Its state: firmware and BL1 version, serial, three video ports with the monitors plugged into
 * them (a monitor is its EDID and its modes), the display devices and bindings the host sets up,
 * and the heartbeat. It announces its ports (MONITOR_PNP) once the host has turned the heartbeat on
 * and asked its capabilities, and again on every plug change; it acknowledges every frame. A
 * firmware image becomes its firmware, and it restarts to run it (restart). It keeps
 * what it received: every command packet, the frame count and the last frame (its 80-byte frame
 * header and its image). The host side that plugs it into Robolectric is in stubs/robolectric/standin.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SmiAdapterStandIn {
    public static final int VENDOR_ID = 0x90C;
    public static final int PRODUCT_ID = 0x770;
    public static final int EP_COMMANDS = 0x01;
    public static final int EP_FRAMES = 0x02;
    public static final int EP_IN = 0x81;
    // Data classes as they sit in bits 8-14 of the command word; the host reads NOTIFICATION as 3.
    static final int QUERY = 0, CONTROL = 1, BULK_ACCESS = 2, NOTIFICATION = 3;
    static final int NOTIFY_MONITOR_PNP = 1, NOTIFY_FRAME_DONE = 9;
    static final int BOARD_DOCK = 4;
    static final int EMPTY_PORT = 0xEE;
    static final int ERROR = 1;

    /**
     * One monitor: its EDID (null for a monitor that has none) and its modes as {width, height,
     * depth, refresh}.
     */
    public static final class Monitor {
        public final byte[] edid;
        public final int[][] modes;

        public Monitor(byte[] edid, int[][] modes) {
            this.edid = edid;
            this.modes = modes;
        }

        /** A monitor whose EDID names it and prefers width x height at 60 Hz; it also takes 1280x720. */
        public static Monitor named(String name, int width, int height) {
            int[][] modes = width == 1280 && height == 720 ? new int[][]{{1280, 720, 32, 60}}
                    : new int[][]{{width, height, 32, 60}, {1280, 720, 32, 60}};
            return new Monitor(edid(name, width, height), modes);
        }
    }

    public final int maxPacketSize;
    public volatile String firmwareVersion;
    public volatile String bl1Version;
    private byte[] serial;
    private final Monitor[] ports = new Monitor[3];
    /** Leaves the bus and comes back, as the adapter does to run a new firmware image; set by whoever plugs it in. */
    public volatile Runnable restart;

    // What it received: every whole command packet, the frames counted and the last one's image.
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<>());
    public volatile int frameCount;
    public volatile byte[] lastFrame;
    public volatile byte[] lastFrameHeader;

    private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    private final Assembler commandStream = new Assembler();
    private final Assembler frameStream = new Assembler();
    private final StringBuilder eventLog = new StringBuilder();
    private boolean heartbeatOn;
    private boolean announced;
    private boolean monitorsOn;
    private int nextDisplayId;
    private final Set<Integer> displays = new HashSet<>();
    private final Map<Integer, Integer> targetDisplay = new HashMap<>();

    /**
     * maxPacketSize 512 makes the adapter a USB 2.0 one, 1024 a USB 3.0 one. The serial is 24
     * characters at most.
     */
    public SmiAdapterStandIn(String firmwareVersion, String bl1Version, String serial, int maxPacketSize) {
        this.firmwareVersion = firmwareVersion;
        this.bl1Version = bl1Version;
        this.serial = Arrays.copyOf(serial.getBytes(StandardCharsets.US_ASCII), 24);
        this.maxPacketSize = maxPacketSize;
    }

    // ---- the monitors: a setting, changed by plugging ----

    /** Plugs a monitor into port 0, 1 or 2 (target id = port), and tells the host if it listens. */
    public synchronized void plugMonitor(int port, Monitor monitor) {
        ports[port] = monitor;
        event("monitor plugged into port " + port);
        if (announced)
            announcePorts();
    }

    public synchronized void unplugMonitor(int port) {
        // The display binding stays until the host unbinds the target.
        ports[port] = null;
        event("monitor unplugged from port " + port);
        if (announced)
            announcePorts();
    }

    public synchronized int monitorCount() {
        int n = 0;
        for (Monitor m : ports)
            if (m != null) n++;
        return n;
    }

    public synchronized boolean monitorsOn() {
        return monitorsOn;
    }

    // ---- the USB side, called by the host stand-in ----

    /** Host to device on one of the OUT endpoints; a packet may come in several bulk writes. */
    public synchronized void write(int endpoint, byte[] data, int offset, int length) {
        if (endpoint == EP_COMMANDS) {
            for (byte[] packet : commandStream.feed(data, offset, length))
                handleCommand(packet);
        } else if (endpoint == EP_FRAMES) {
            for (byte[] packet : frameStream.feed(data, offset, length))
                handleFrame(packet);
        }
    }

    /** Device to host on the IN endpoint: the next message, or null when none comes in time. */
    public byte[] read(long timeoutMs) throws InterruptedException {
        return toHost.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** A USB port reset: the device starts over, as after power-up, keeping its monitors. */
    public synchronized void reset() {
        event("usb reset");
        startOver();
    }

    private void startOver() {
        heartbeatOn = announced = monitorsOn = false;
        displays.clear();
        targetDisplay.clear();
    }

    /** Payloads of the command packets received with this command word (e.g. 0x0206). */
    public List<byte[]> received(int word) {
        List<byte[]> out = new ArrayList<>();
        synchronized (commands) {
            for (byte[] p : commands)
                if (u16(p, 12) == word)
                    out.add(Arrays.copyOfRange(p, 32, p.length));
        }
        return out;
    }

    /** Writes the image of the last frame received (JPEG or H.264 data) to a file. */
    public void writeLastFrame(File file) throws IOException {
        byte[] frame = lastFrame;
        if (frame == null)
            throw new IOException("no frame received");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(frame);
        }
    }

    // ---- commands ----

    private void handleCommand(byte[] p) {
        commands.add(p);
        int word = u16(p, 12);
        boolean wantsReply = (word & 0x8000) != 0;
        int dataClass = (word >> 8) & 0x7F;
        int type = word & 0xFF;
        int target = u16(p, 14);
        int display = u16(p, 16);
        byte[] in = Arrays.copyOfRange(p, 32, p.length);
        int option = in.length > 0 ? in[0] & 0xFF : -1;
        if (type != 21)
            event(String.format("command 0x%04X target %d display %d, %d bytes", word, target, display, in.length));
        byte[] out = new byte[0];
        int status = 0;
        switch (dataClass << 8 | type) {
            case CONTROL << 8 | 2: // power status: on starts a new session, which is told the ports again
                if (option == 1)
                    startOver();
                break;
            case QUERY << 8 | 17: // board type
                out = new byte[]{BOARD_DOCK};
                break;
            case QUERY << 8 | 50: // VPU support: 0 = supported
                out = new byte[]{0};
                break;
            case QUERY << 8 | 1: // version: 1 firmware, 5 BL1; the host drops the last byte of the first
                if (option == 1)
                    out = (firmwareVersion + "\0").getBytes(StandardCharsets.UTF_8);
                else if (option == 5)
                    out = bl1Version.getBytes(StandardCharsets.UTF_8);
                else
                    status = ERROR;
                break;
            case CONTROL << 8 | 69: // vport attach (0) or detach (1)
                break;
            case CONTROL << 8 | 21: // heartbeat: 1 on, 0 off, 2 alive
                if (option == 1)
                    heartbeatOn = true;
                else if (option == 0)
                    heartbeatOn = false;
                break;
            case QUERY << 8 | 47: // serial: 24 bytes and a 4-byte suffix
                out = ByteBuffer.allocate(28).put(serial).array();
                break;
            case CONTROL << 8 | 46: // set serial
                serial = Arrays.copyOf(in, 24);
                break;
            case QUERY << 8 | 5: // capabilities: ports, then the largest mode it drives
                out = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(ports.length)
                        .putShort((short) 3840).putShort((short) 2160).array();
                break;
            case QUERY << 8 | 48: // firmware log, streamed without being asked for a reply
                streamLog(p);
                return;
            case BULK_ACCESS << 8 | 6: // firmware image: it becomes the firmware, which the adapter restarts to run
                firmwareVersion = versionOf(in);
                event("firmware " + firmwareVersion + " taken; restarting");
                startOver();
                toHost.clear();
                if (restart != null)
                    restart.run();
                return;
            case CONTROL << 8 | 20: // reset
                reset();
                return;
            case CONTROL << 8 | 51: // create display device
                displays.add(nextDisplayId);
                out = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) nextDisplayId++).array();
                break;
            case CONTROL << 8 | 58: // bind display device to target
                if (displays.contains(display) && monitorAt(target) != null)
                    targetDisplay.put(target, display);
                else
                    status = ERROR;
                break;
            case CONTROL << 8 | 59: // unbind
                if (targetDisplay.remove(target) == null)
                    status = ERROR;
                break;
            case QUERY << 8 | 0: { // EDID: 128 bytes, or 'D' for a monitor without one
                Monitor m = monitorAt(target);
                if (m == null)
                    status = ERROR;
                else
                    out = m.edid != null ? m.edid : new byte[]{'D'};
                break;
            }
            case QUERY << 8 | 4: { // modes: u16 width, u16 height, u8 depth, u16 refresh
                Monitor m = monitorAt(target);
                if (m == null) {
                    status = ERROR;
                    break;
                }
                ByteBuffer modes = ByteBuffer.allocate(7 * m.modes.length).order(ByteOrder.LITTLE_ENDIAN);
                for (int[] mode : m.modes)
                    modes.putShort((short) mode[0]).putShort((short) mode[1]).put((byte) mode[2]).putShort((short) mode[3]);
                out = modes.array();
                break;
            }
            case CONTROL << 8 | 60: // bind source 0 to display device
                if (!displays.contains(display))
                    status = ERROR;
                break;
            case CONTROL << 8 | 0: // set mode: u16 w, u16 h, u8 depth, u16 rate, on a plugged monitor
                if (monitorAt(target) == null || in.length < 7)
                    status = ERROR;
                break;
            case CONTROL << 8 | 1: // monitors on (0) or off (1)
                monitorsOn = option == 0;
                break;
            case CONTROL << 8 | 27: // layer
            case CONTROL << 8 | 26: // layer on/off
            case CONTROL << 8 | 25: // clear screen
            case CONTROL << 8 | 40: // USB speed
            case CONTROL << 8 | 19: // zero frame index
            case BULK_ACCESS << 8 | 12: // VPU firmware
                break;
            default:
                status = ERROR;
        }
        if (wantsReply)
            send(status == 0 ? reply(p, 0, out) : reply(p, status, new byte[]{ERROR}));
        // A session is told the ports once it listens: after the capabilities that follow heartbeat-on.
        if (heartbeatOn && !announced && word == 0x8005)
            announcePorts();
    }

    /** The version text an image starts with, ended by a newline or NUL. */
    private static String versionOf(byte[] image) {
        int end = 0;
        while (end < image.length && image[end] != 0 && image[end] != '\n' && image[end] != '\r')
            end++;
        return new String(image, 0, end, StandardCharsets.UTF_8).trim();
    }

    private Monitor monitorAt(int target) {
        return target >= 0 && target < ports.length ? ports[target] : null;
    }

    private void announcePorts() {
        announced = true;
        byte[] payload = new byte[8];
        for (int i = 0; i < ports.length; i++)
            payload[4 + i] = (byte) (ports[i] != null ? i : EMPTY_PORT);
        send(notification(NOTIFY_MONITOR_PNP, payload));
    }

    private void streamLog(byte[] request) {
        byte[] text = eventLog.toString().getBytes(StandardCharsets.UTF_8);
        int block = 1024 - 48;
        int total = Math.max(1, (text.length + block - 1) / block);
        for (int i = 0; i < total; i++) {
            int len = Math.min(block, text.length - i * block);
            ByteBuffer payload = ByteBuffer.allocate(16 + len).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(total).putInt(i).putInt(0).putInt(len).put(text, i * block, len);
            send(reply(request, 0, payload.array()));
        }
    }

    // ---- frames ----

    private void handleFrame(byte[] p) {
        // A 32-byte packet with no payload is the trailer after a packet of a multiple of 512.
        if (p.length < 32 + 80)
            return;
        ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        int display = u16(p, 16);
        int dataSize = b.getInt(32 + 4);
        int frameIndex = b.getInt(32 + 8);
        int extraHeaderSize = b.getInt(32 + 72);
        lastFrameHeader = Arrays.copyOfRange(p, 32, 112);
        lastFrame = Arrays.copyOfRange(p, 112, 112 + dataSize - extraHeaderSize);
        frameCount++;
        byte[] body = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0).putShort((short) 0).putShort((short) display).putInt(frameIndex).putInt(0).array();
        send(notification(NOTIFY_FRAME_DONE, body));
    }

    // ---- packets ----

    /** The request's header with bit 15 cleared, the status in the int at 4, then the payload. */
    private static byte[] reply(byte[] request, int status, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(32 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(request, 0, 32).putInt(4, status).putShort(12, (short) (u16(request, 12) & 0x7FFF))
                .putInt(24, payload.length);
        b.position(32);
        b.put(payload);
        return b.array();
    }

    private static byte[] notification(int type, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(32 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{'S', 'M', 'I', 'C'}).putInt(0).putShort((short) 1).put((byte) 0).put((byte) 0)
                .putShort((short) (NOTIFICATION << 8 | type)).putShort((short) 0).putShort((short) 0)
                .putShort((short) 0).putShort((short) 32).putShort((short) 0).putInt(payload.length).putInt(0);
        b.put(payload);
        return b.array();
    }

    private void send(byte[] message) {
        toHost.add(message);
    }

    private void event(String line) {
        eventLog.append(System.currentTimeMillis()).append(' ').append(line).append('\n');
    }

    static int u16(byte[] p, int off) {
        return (p[off] & 0xFF) | (p[off + 1] & 0xFF) << 8;
    }

    /** Cuts one endpoint's byte stream into packets: a 32-byte header, then payloadSize bytes. */
    private static final class Assembler {
        private byte[] packet = new byte[32];
        private int filled;

        List<byte[]> feed(byte[] data, int off, int len) {
            List<byte[]> done = new ArrayList<>();
            while (len > 0) {
                int n = Math.min(len, packet.length - filled);
                System.arraycopy(data, off, packet, filled, n);
                filled += n;
                off += n;
                len -= n;
                if (filled == 32 && packet.length == 32) {
                    int payloadSize = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getInt(24);
                    if (payloadSize > 0) {
                        packet = Arrays.copyOf(packet, 32 + payloadSize);
                        continue;
                    }
                }
                if (filled == packet.length) {
                    done.add(packet);
                    packet = new byte[32];
                    filled = 0;
                }
            }
            return done;
        }
    }

    // ---- EDID ----

    /**
     * A 128-byte EDID 1.3 block as a monitor carries it: manufacturer "SMI", one detailed timing
     * (width x height at 60 Hz, reduced blanking) and the monitor name, with its checksum.
     */
    public static byte[] edid(String name, int width, int height) {
        byte[] e = new byte[128];
        byte[] header = {0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0};
        System.arraycopy(header, 0, e, 0, 8);
        int maker = ('S' - '@') << 10 | ('M' - '@') << 5 | ('I' - '@');
        e[8] = (byte) (maker >> 8);
        e[9] = (byte) maker;
        e[18] = 1;
        e[19] = 3;
        e[20] = (byte) 0x80;
        e[21] = 52;
        e[22] = 29;
        e[23] = 120;
        e[24] = 0x0A;
        for (int i = 38; i < 54; i++)
            e[i] = 1;
        int hBlank = 160, vBlank = Math.max(23, height / 34);
        int clock = (int) Math.ceil((width + hBlank) * (double) (height + vBlank) * 60 / 10000);
        int d = 54;
        e[d] = (byte) clock;
        e[d + 1] = (byte) (clock >> 8);
        e[d + 2] = (byte) width;
        e[d + 3] = (byte) hBlank;
        e[d + 4] = (byte) ((width >> 8) << 4 | hBlank >> 8);
        e[d + 5] = (byte) height;
        e[d + 6] = (byte) vBlank;
        e[d + 7] = (byte) ((height >> 8) << 4 | vBlank >> 8);
        e[d + 8] = 48;
        e[d + 9] = 32;
        e[d + 10] = 3 << 4 | 5;
        e[d + 17] = 0x1E;
        d = 72;
        e[d + 3] = (byte) 0xFC;
        byte[] text = Arrays.copyOf((name + "\n            ").getBytes(StandardCharsets.US_ASCII), 13);
        System.arraycopy(text, 0, e, d + 5, 13);
        e[90 + 3] = 0x10;
        e[108 + 3] = 0x10;
        int sum = 0;
        for (int i = 0; i < 127; i++)
            sum += e[i] & 0xFF;
        e[127] = (byte) (256 - sum % 256);
        return e;
    }
}
