/*
 * Small helpers of UsbDisplayDriver: a labelled hex byte for its log lines, the algorithm-mode test
 * (the driver's featureFlags against 2 = JPEG or 3 = H.264) and a path joined onto a builder.
 */
package unnamed;

public final class FormatUtil {

    public static String formatByte(byte value, String label) {
        return label + String.format("0x%02X", value & 0xFF);
    }

    public static boolean hasFlag(int flags, int flag) {
        return AlgorithmSupport.isMode(flags, flag);
    }

    public static String appendAndBuild(StringBuilder builder, String separator, String name) {
        return builder.append(separator).append(name).toString();
    }
}
