/*
 * Native bridge to the smiencoder library, which is loaded the first time the class is used. It
 * has two JPEG compression entry points that take the same arguments: a frame buffer with width,
 * height, color, quality and stride, a regions array, and a compression level and type.
 */
package com.cysania.smiencoder;

import java.nio.ByteBuffer;

public abstract class SmiEncoder {
    public static native byte[] compressJPEGbyRegion(ByteBuffer buf,
                                                     int w,
                                                     int h,
                                                     int color,
                                                     int quality,
                                                     int frameStride,
                                                     int[] regions,
                                                     int compressLevel,
                                                     int compressType);

    /**
     * Takes exactly the arguments of compressJPEGbyRegion, so callers can switch between the two
     * without changing their inputs.
     */
    public static native byte[] compressJPEGbyRegionMT(ByteBuffer buf,
                                                       int w,
                                                       int h,
                                                       int color,
                                                       int quality,
                                                       int frameStride,
                                                       int[] regions,
                                                       int compressLevel,
                                                       int compressType);

    static {
        System.loadLibrary("smiencoder");
    }
}
