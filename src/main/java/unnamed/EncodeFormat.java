/*
 * Enumerates four encoding choices: YUV, JPEG, H.264, or none.
 */
package unnamed;

public enum EncodeFormat {
    ENCODE_YUV,
    ENCODE_JPEG,
    ENCODE_H264,
    ENCODE_NONE
}
