/*
 * Frame data formats the adapter understands. sendFrame picks the send path by format; code is the
 * byte written into FrameHeader.colorFormat (the H.264 path writes its 50 directly).
 */
package unnamed;

public enum FrameFormat {
    SMIDC_YUV_420(20),
    SMIDC_YUV_422(22),
    SMIDC_YUV_444(24),
    SMIDC_JPEG(40),
    SMIDC_H264(50);

    public final int code;

    FrameFormat(int code) {
        this.code = code;
    }
}
