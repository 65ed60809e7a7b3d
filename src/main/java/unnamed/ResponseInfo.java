/*
 * Body of a frame-done notification: the display the frame was shown on (flags) and the frame's
 * index.
 */
package unnamed;

public final class ResponseInfo {
    public short flags;
    public int frameNumber;
}
