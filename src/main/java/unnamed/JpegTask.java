/*
 * Compresses the upper part of an RGBA frame (rows 0 to upperHeight) for processImages and stores
 * it in jpegFrames under the frame id. Returns (JPEG length, encoder statistics).
 */
package unnamed;

import android.graphics.Rect;
import android.util.Pair;

import com.cysania.smiencoder.SmiEncoder;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class JpegTask implements Callable {
    public final ScreenEncoder encoder;
    public final ByteBuffer buffer;
    public final int width;
    public final int rowStride;
    public final int upperHeight;
    public final int frameId;

    public JpegTask(ScreenEncoder encoder, ByteBuffer buffer, int width, int rowStride, int upperHeight, int frameId) {
        this.encoder = encoder;
        this.buffer = buffer;
        this.width = width;
        this.rowStride = rowStride;
        this.upperHeight = upperHeight;
        this.frameId = frameId;
    }

    @Override
    public final Object call() throws Exception {
        int[] stats = new int[2];
        byte[] jpeg = SmiEncoder.compressJPEGbyRegion(buffer, 0, 0, width, rowStride, upperHeight, stats, encoder.encodeConfig.getInt("jpeg-quality"), encoder.encodeConfig.getInt("color-subsamp"));
        if (jpeg == null) {
            throw new IllegalStateException("SmiEncoder compressJPEG failed");
        }
        encoder.jpegFrames.offer(frameId, new Pair(jpeg, new Rect(0, 0, width, upperHeight)), 0L);
        return new Pair(jpeg.length, stats);
    }
}
