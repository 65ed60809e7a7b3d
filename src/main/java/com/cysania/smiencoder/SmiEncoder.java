/*
 * Native bridge to the smiencoder library, which is loaded the first time the class is used. It
 * has two JPEG compression entry points that take the same arguments: a frame buffer with the
 * region's x, y and width, the row stride, the row count, a statistics array, and the quality and
 * subsampling.
 */
package com.cysania.smiencoder;

import java.nio.ByteBuffer;

public abstract class SmiEncoder {
    public static native byte[] compressJPEGbyRegion(ByteBuffer buf,
                                                     int x,
                                                     int y,
                                                     int width,
                                                     int rowStride,
                                                     int rows,
                                                     int[] stats,
                                                     int quality,
                                                     int subsampling);

    /**
     * Takes exactly the arguments of compressJPEGbyRegion, so callers can switch between the two
     * without changing their inputs.
     */
    public static native byte[] compressJPEGbyRegionMT(ByteBuffer buf,
                                                       int x,
                                                       int y,
                                                       int width,
                                                       int rowStride,
                                                       int rows,
                                                       int[] stats,
                                                       int quality,
                                                       int subsampling);

    static {
        System.loadLibrary("smiencoder");
    }
}
