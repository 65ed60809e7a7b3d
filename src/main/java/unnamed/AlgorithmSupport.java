/*
 * Tells whether the configured capture algorithm is the given one (2 JPEG through an ImageReader,
 * 3 H.264 through MediaCodec).
 */
package unnamed;

public final class AlgorithmSupport {

    public static boolean isMode(int mode, int algorithm) {
        return mode == algorithm;
    }
}
