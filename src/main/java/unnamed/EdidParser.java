/*
 * Reads a 128-byte EDID 1.x base block into an EdidMode: the monitor name, the model key, and the
 * modes of the standard timings (bytes 38-53) and the detailed timing descriptors (bytes 54-125).
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class EdidParser {
    private static final byte[] EDID_HEADER = {0, -1, -1, -1, -1, -1, -1, 0};

    /**
     * Null when the buffer does not hold a block starting with the EDID header.
     */
    public static EdidMode parse(ByteBuffer buffer) {
        if (buffer.remaining() < 128) {
            return null;
        }
        byte[] edid = new byte[128];
        buffer.get(edid);
        if (!Arrays.equals(Arrays.copyOf(edid, 8), EDID_HEADER)) {
            return null;
        }
        EdidMode mode = new EdidMode();
        // Manufacturer id: three 5-bit letters, big-endian in bytes 8-9; product code LE in 10-11.
        int mfg = ((edid[8] & 0xFF) << 8) | (edid[9] & 0xFF);
        int product = (edid[10] & 0xFF) | ((edid[11] & 0xFF) << 8);
        mode.key = "" + (char) ('A' - 1 + ((mfg >> 10) & 0x1F)) + (char) ('A' - 1 + ((mfg >> 5) & 0x1F))
                + (char) ('A' - 1 + (mfg & 0x1F)) + String.format("%04X", product);
        mode.hash = Arrays.hashCode(edid);
        ArrayList<ModeInfo> modes = new ArrayList<>();
        int depth = (edid[20] & 0x80) != 0 && ((edid[20] >> 4) & 7) != 0 ? ((edid[20] >> 4) & 7) * 6 + 12 : 24;
        for (int i = 0; i < 4; i++) {
            int offset = 54 + i * 18;
            int pixelClock = (edid[offset] & 0xFF) | ((edid[offset + 1] & 0xFF) << 8);
            if (pixelClock != 0) {
                // Detailed timing: active and blanking pixels, 12 bits each, split across bytes.
                int hActive = (edid[offset + 2] & 0xFF) | ((edid[offset + 4] & 0xF0) << 4);
                int hBlank = (edid[offset + 3] & 0xFF) | ((edid[offset + 4] & 0x0F) << 8);
                int vActive = (edid[offset + 5] & 0xFF) | ((edid[offset + 7] & 0xF0) << 4);
                int vBlank = (edid[offset + 6] & 0xFF) | ((edid[offset + 7] & 0x0F) << 8);
                long total = (long) (hActive + hBlank) * (vActive + vBlank);
                int rate = total == 0 ? 0 : (int) Math.round(pixelClock * 10000.0 / total);
                modes.add(new ModeInfo(hActive, vActive, depth, rate));
            } else if ((edid[offset + 3] & 0xFF) == 0xFC) {
                // Monitor name descriptor: up to 13 characters, ended by a line feed.
                String name = new String(edid, offset + 5, 13, StandardCharsets.US_ASCII);
                int end = name.indexOf('\n');
                mode.monitorName = (end >= 0 ? name.substring(0, end) : name).trim();
            }
        }
        for (int i = 0; i < 8; i++) {
            int b1 = edid[38 + i * 2] & 0xFF;
            int b2 = edid[39 + i * 2] & 0xFF;
            if (b1 == 1 && b2 == 1 || b1 == 0) {
                continue;
            }
            // Standard timing: width = (b1 + 31) * 8, height from the aspect ratio in b2's top bits.
            int width = (b1 + 31) * 8;
            int aspect = b2 >> 6;
            int height = aspect == 0 ? width * 10 / 16 : aspect == 1 ? width * 3 / 4 : aspect == 2 ? width * 4 / 5 : width * 9 / 16;
            modes.add(new ModeInfo(width, height, depth, (b2 & 0x3F) + 60));
        }
        mode.modeTable = modes.toArray(new ModeInfo[0]);
        return mode;
    }
}
