/*
 * Size of a layout-1 ("smifalconsta") packet: the byte count rounded up to a whole 32-bit word.
 */
package unnamed;

public final class AlignUtil {

    public static int align(int length) {
        return (length + 3) & ~3;
    }
}
