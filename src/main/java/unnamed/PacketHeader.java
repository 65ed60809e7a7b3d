/*
 * The 32-byte little-endian header of every SMIC packet:
 *  0 magic "SMIC" | 4 int status | 8 u16 version | 10 u8 inputNode | 11 u8 flag | 12 u16 command
 *  (flag << 15 | class << 8 | type) | 14 u16 targetId | 16 u16 displayDeviceId | 18 u16 targetInput
 *  | 20 u16 headerSize | 22 u16 0 | 24 int payloadSize | 28 int errorCode | 32 payload.
 * Requests leave status, flag and errorCode 0; the device sets status on a failed reply, flag on a
 * failed frame notification and errorCode on a firmware-update result.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PacketHeader {
    public byte[] magic;
    public int status;
    public int version;
    public int inputNode;
    public int flag;
    public int command;
    public int targetId;
    public int displayDeviceId;
    public int targetInput;
    public int headerSize;
    public int payloadSize;
    public int errorCode;

    public final byte[] build() {
        ByteBuffer buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(magic, 0, 4)
                .putInt(status)
                .putShort((short) version)
                .put((byte) inputNode)
                .put((byte) flag)
                .putShort((short) command)
                .putShort((short) targetId)
                .putShort((short) displayDeviceId)
                .putShort((short) targetInput)
                .putShort((short) headerSize)
                .putShort((short) 0)
                .putInt(payloadSize)
                .putInt(errorCode);
        return buffer.array();
    }

    /**
     * The header followed by the payload, in one packet.
     */
    public final byte[] buildWithPayload(byte[] payload) {
        return BaseSmiAdapter.concatBytes(build(), payload);
    }

    /**
     * Reads the header at the start of a received packet; null when it is shorter than a header.
     */
    public static PacketHeader parse(byte[] data) {
        if (data == null || data.length < 32) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        PacketHeader header = new PacketHeader();
        header.magic = new byte[4];
        buffer.get(header.magic);
        header.status = buffer.getInt();
        header.version = buffer.getShort() & 0xFFFF;
        header.inputNode = buffer.get() & 0xFF;
        header.flag = buffer.get() & 0xFF;
        header.command = buffer.getShort() & 0xFFFF;
        header.targetId = buffer.getShort() & 0xFFFF;
        header.displayDeviceId = buffer.getShort() & 0xFFFF;
        header.targetInput = buffer.getShort() & 0xFFFF;
        header.headerSize = buffer.getShort() & 0xFFFF;
        buffer.getShort();
        header.payloadSize = buffer.getInt();
        header.errorCode = buffer.getInt();
        return header;
    }
}
