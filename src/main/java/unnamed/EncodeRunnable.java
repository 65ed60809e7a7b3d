/*
 * The sender behind ScreenEncoder's frameQueue. Kind 0 sends H.264 frames from encodedFrames, kind 1
 * JPEG frames from jpegFrames (a split frame's lower half waits in pendingFrames). A frame that is
 * not sent (capture paused, no monitor, data missing) is acknowledged at once so its slot is freed;
 * a failed send stops the encoder. Each JPEG send time goes to resultCache under the next counter
 * value, where pipelineTask averages it.
 */
package unnamed;

import android.graphics.Rect;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class EncodeRunnable implements Runnable {
    public final ScreenEncoder encoder;
    public final AtomicInteger counter;
    public final int kind;

    public EncodeRunnable(ScreenEncoder encoder, AtomicInteger counter, int kind) {
        this.encoder = encoder;
        this.counter = counter;
        this.kind = kind;
    }

    @Override
    public final void run() {
        while (!encoder.stopped.get()) {
            Integer frameId;
            try {
                frameId = (Integer) encoder.frameQueue.poll(100L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (frameId == null) {
                continue;
            }
            Pair<byte[], Rect> pair = (Pair<byte[], Rect>) (kind == 0 ? encoder.encodedFrames : encoder.jpegFrames).poll(frameId, 1L);
            Pair<byte[], Rect> lower = kind == 0 ? null : (Pair<byte[], Rect>) encoder.pendingFrames.remove(frameId);
            boolean monitors = encoder.session.getMonitorCount() > 0;
            if (!monitors) {
                ScreenEncoder.log("Error:no monitor connect!");
            }
            if (pair == null || pair.first == null || BaseSmiAdapter.capturePausedFlag || !monitors) {
                encoder.session.onFrameTransferred(frameId, 0);
                continue;
            }
            long start = System.currentTimeMillis();
            ResultCode result;
            if (kind == 0) {
                boolean withHeader = encoder.idrPending.get();
                result = encoder.controller.sendFrame(ByteBuffer.wrap(pair.first), pair.second, FrameFormat.SMIDC_H264, frameId, (byte) 17, withHeader);
                if (withHeader) {
                    // The header went out with this frame; drainCodecOutput may go on.
                    synchronized (encoder.idrPending) {
                        encoder.idrPending.set(false);
                        encoder.idrPending.notifyAll();
                    }
                }
            } else {
                result = encoder.controller.sendFrame(ByteBuffer.wrap(pair.first), pair.second, FrameFormat.SMIDC_JPEG, frameId, (byte) (lower == null ? 17 : 33), false);
                if (result == ResultCode.SMIDC_NO_ERROR && lower != null) {
                    result = encoder.controller.sendFrame(ByteBuffer.wrap(lower.first), lower.second, FrameFormat.SMIDC_JPEG, frameId, (byte) 34, false);
                }
            }
            long bulkTime = System.currentTimeMillis() - start;
            encoder.totalBulkTime += bulkTime;
            ScreenEncoder.log("f:" + frameId + " Bulk : " + bulkTime);
            if (kind == 1) {
                encoder.resultCache.offer(counter.incrementAndGet(), bulkTime, 0L);
            }
            if (result != ResultCode.SMIDC_NO_ERROR) {
                ScreenEncoder.log("send frame " + frameId + " failed: " + result);
                encoder.stopEncoding();
            }
        }
    }
}
