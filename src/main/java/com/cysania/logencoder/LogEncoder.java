/*
 * Native bridge that loads logencoder when the class loads and encodes a log message into an
 * output array the caller supplies.
 */
package com.cysania.logencoder;

public abstract class LogEncoder {
    public static native void logEncryptBeforeWriteToFile(byte[] msg, int len,
                                                          byte[] encryptData, int encryptDataLength);

    static {
        System.loadLibrary("logencoder");
    }
}
