/*
 * Loads the native jpegdecoder library once, when the class loads, and exposes its single JPEG
 * header routine.
 */
package com.cysania.jpegdecoder;

public abstract class JpegDecoder {
    public static native int getJpegHeaderForCnMDecoder(byte[] jpeg, byte[] header,
                                                        int step);

    static {
        System.loadLibrary("jpegdecoder");
    }
}
