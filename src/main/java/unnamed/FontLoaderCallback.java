/*
 * Told the result of loading the emoji font: onLoaded with the font, or onFailed. readMetadata
 * finds the emoji metadata in a font file: the 'Emji' entry of its OpenType 'meta' table, a
 * flatbuffer whose root table it returns.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

public abstract class FontLoaderCallback {
    private static final int META_TAG = 0x6D657461; // 'meta'
    private static final int EMJI_TAG = 0x456D6A69; // 'Emji'

    public abstract void onLoaded(FontData fontData);

    public abstract void onFailed(Throwable throwable);

    public static ByteBufferReader readMetadata(MappedByteBuffer font) throws IOException {
        ByteBuffer buffer = font.duplicate().order(ByteOrder.BIG_ENDIAN);
        int start = buffer.position();
        // Table directory: 12-byte header (table count at 4), then 16-byte records (tag, checksum,
        // offset, length).
        int tableCount = buffer.getShort(start + 4) & 0xFFFF;
        int meta = -1;
        for (int i = 0; i < tableCount; i++) {
            int record = start + 12 + i * 16;
            if (buffer.getInt(record) == META_TAG) {
                meta = start + buffer.getInt(record + 8);
                break;
            }
        }
        if (meta != -1) {
            // meta table: version, flags, reserved, map count at 12, then 12-byte maps (tag, data
            // offset from the table, length).
            int mapCount = buffer.getInt(meta + 12);
            for (int i = 0; i < mapCount; i++) {
                int map = meta + 16 + i * 12;
                if (buffer.getInt(map) == EMJI_TAG) {
                    int data = meta + buffer.getInt(map + 4);
                    ByteBuffer flat = font.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                    return new ByteBufferReader(flat, data + flat.getInt(data));
                }
            }
        }
        throw new IOException("Cannot read metadata.");
    }
}
