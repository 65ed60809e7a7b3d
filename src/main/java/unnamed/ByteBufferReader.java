/*
 * A table in a flatbuffer: the buffer and the table's position in it. fieldOffset looks a field
 * up in the table's vtable and gives its offset from the table, or 0 when the field is absent.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class ByteBufferReader {
    public final ByteBuffer buffer;
    public final int position;

    public ByteBufferReader(ByteBuffer buffer, int position) {
        this.buffer = buffer;
        this.position = position;
    }

    public int fieldOffset(int vtableOffset) {
        int vtable = position - buffer.getInt(position);
        return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
    }
}
