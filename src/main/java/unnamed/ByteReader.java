/*
 * Little-endian reads and writes of integers in device packets, and hex dumps for the logs.
 */
package unnamed;

public final class ByteReader {
    /**
     * The int stored little-endian at offset, e.g. {1, 2, 0, 0} at 0 gives 0x201.
     */
    public static int readInt(int offset, byte[] bytes) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8
                | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
    }

    /**
     * The low length bytes of value, least significant first.
     */
    public static byte[] toBytes(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xff));
        }
        return sb.toString().trim();
    }
}
