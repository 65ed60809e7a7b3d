/*
 * String helper for log lines.
 */
package unnamed;

public final class TextUtil {
    /**
     * Returns the prefix followed by the number, e.g. (7, "frame: ") gives "frame: 7".
     */
    public static String concat(int value, String prefix) {
        return prefix + value;
    }
}
