/*
 * Compresses the lower part of an RGBA frame (rows upperHeight to height) on encodeExecutor and
 * puts it in pendingFrames under the frame id, for the sender to follow the upper half with.
 * Returns the encoder statistics (mode 1, encodeSplitFrame) or (JPEG length, statistics) (mode 0,
 * processImages); a failed compression throws, so the caller's future reports it.
 */
package unnamed;

import android.graphics.Rect;
import android.util.Pair;

import com.cysania.smiencoder.SmiEncoder;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class SplitJpegTask implements Callable {
    public final ScreenEncoder encoder;
    public final ByteBuffer buffer;
    public final int upperHeight;
    public final int width;
    public final int rowStride;
    public final int height;
    public final int frameId;
    public final int mode;

    public SplitJpegTask(ScreenEncoder encoder, ByteBuffer buffer, int upperHeight, int width, int rowStride, int height, int frameId, int mode) {
        this.encoder = encoder;
        this.buffer = buffer;
        this.upperHeight = upperHeight;
        this.width = width;
        this.rowStride = rowStride;
        this.height = height;
        this.frameId = frameId;
        this.mode = mode;
    }

    @Override
    public final Object call() throws Exception {
        int[] stats = new int[2];
        byte[] jpeg = SmiEncoder.compressJPEGbyRegion(buffer, 0, upperHeight, width, rowStride, height - upperHeight, stats, encoder.encodeConfig.getInt("jpeg-quality"), encoder.encodeConfig.getInt("color-subsamp"));
        if (jpeg == null) {
            throw new IllegalStateException("SmiEncoder compressJPEG failed");
        }
        encoder.pendingFrames.put(frameId, new Pair(jpeg, new Rect(0, upperHeight, width, height)));
        return mode == 1 ? stats : new Pair(jpeg.length, stats);
    }
}
