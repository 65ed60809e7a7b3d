/*
 * The 80-byte header in front of every frame on the frame endpoint; sendJpegFrame and sendH264Frame
 * fill it and sendDataPackage writes it out little-endian. subsampling carries the part tag: 17 a
 * whole frame, 33 and 34 the upper and lower half of a split frame.
 */
package unnamed;

public final class FrameHeader {
    public int headerSize;
    public int dataSize;
    public int frameIndex;
    public int x;
    public int y;
    public int width;
    public int height;
    public int pitch;
    public int version;
    public int compressor;
    public int sequence;
    public int colorFormat;
    public int subsampling;
    public int drawMode;
    public int extraHeaderSize;
}
