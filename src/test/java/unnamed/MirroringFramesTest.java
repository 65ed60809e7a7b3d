/*
 * The rules mirroring's frames rest on, with a SmiUsbAdapter on the adapter stand-in and one
 * monitor bound: a split frame goes out as an upper half of (h/2 + 15) & ~15 rows tagged 33 and a
 * lower half tagged 34, each with the JPEG frame header; the slot count follows the algorithm, an
 * acknowledged or failed frame frees its slot, and slots never exceed the count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.os.Looper;
import android.util.Pair;

import com.cysania.usbdisplay.AppTestRunner;
import com.melvimex.sdklibrary.core.ApplicationContextProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.AdapterPlug;
import standin.SmiAdapterStandIn;

/**
 * Every test starts from a SmiUsbAdapter that is connected, initialised and bound to the one
 * monitor at port 0, with an encoder attached; the static mode flags are reset in bringUp, so each
 * test sees the same values.
 */
@RunWith(AppTestRunner.class)
public class MirroringFramesTest {
    /**
     * The SmiAdapterStandIn the adapter talks to; its frameCount, lastFrameHeader and lastFrame
     * show what reached it over the connection.
     */
    private SmiAdapterStandIn standIn;
    private SmiUsbAdapter adapter;
    private ScreenEncoder encoder;

    /** A 1920x1080 RGBA frame in a direct buffer, or a heap one the encoder cannot read. */
    private static final class RgbaImage extends Image {
        /**
         * 1920 * 1080 * 4 = 8,294,400 bytes, one RGBA pixel per four bytes, all zero; getPlanes
         * returns this same buffer each time.
         */
        final ByteBuffer buffer;

        RgbaImage(boolean direct) {
            // Only this flag differs between the tests: true for the split frame, false where the
            // test expects the encoder to hand its slot back.
            buffer = direct ? ByteBuffer.allocateDirect(1920 * 1080 * 4) : ByteBuffer.allocate(1920 * 1080 * 4);
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return 1920; }
        @Override public int getHeight() { return 1080; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                // A row stride of 7680 bytes equals width times pixel stride, so rows carry no
                // padding; the header later reports this stride.
                @Override public int getRowStride() { return 1920 * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }

    /**
     * Each of the 200 rounds runs 50 ms of main-looper time and also sleeps 50 ms of real time, so
     * work posted to the main looper and work on other threads both move on; after about 10 s the
     * test fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean())
                return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /**
     * ImageIO.read returns null when no reader recognises the bytes, so a bad JPEG surfaces as a
     * NullPointerException at getHeight or getWidth.
     */
    private static BufferedImage jpeg(byte[] bytes) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    @Before
    public void bringUp() throws Exception {
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        standIn = new SmiAdapterStandIn("v 4.6.1.0", "BL1", "SERIAL", 512);
        standIn.plugMonitor(0, SmiAdapterStandIn.Monitor.named("A", 1920, 1080));
        adapter = new SmiUsbAdapter(AdapterPlug.plug(RuntimeEnvironment.getApplication(), standIn, true), "v 4.6.1.0", "0123456789ABCDEF");
        adapter.openConnection();
        new DeviceInitTask(adapter, 3).run();
        // DeviceInitTask's results arrive asynchronously, so the wait idles the main looper until
        // the monitor plugged at port 0 is counted.
        waitFor(() -> adapter.getMonitorCount() == 1);
        BaseSmiAdapter.monitorEnabled = true;
        BaseSmiAdapter.capturePausedFlag = false;
        // These static modes are set before the ScreenEncoder is built; the second test shows that
        // an encoder's slot count depends on them at construction.
        BaseSmiAdapter.algorithmMode = 2;
        ScreenEncoder.algorithmMode = 1;
        encoder = new ScreenEncoder(null, adapter, adapter);
        adapter.screenEncoder = encoder;
        // handlePortPnp runs only after screenEncoder is set; the assertion then shows that port 0
        // got a source binding.
        adapter.handlePortPnp();
        assertTrue(adapter.sourceBindingMap.containsKey(0));
        encoder.encodeConfig = adapter.getEncoderParams(2);
    }

    @After
    public void close() {
        encoder.stopEncoding();
        adapter.closeConnection();
    }

    @Test
    public void splitFrameGoesOutAsUpperAndLowerHalfWithTheJpegHeader() throws Exception {
        int frameId = adapter.nextFrameIndex();
        encoder.encodeSplitFrame(frameId, new RgbaImage(true));
        // encodeSplitFrame leaves the upper half as JPEG bytes in jpegFrames.pending under
        // frameId, and the lower half with its Rect in pendingFrames.
        Pair<byte[], Rect> upper = (Pair<byte[], Rect>) encoder.jpegFrames.pending.get(frameId);
        // (1080 / 2 + 15) & ~15 = 555 & ~15 = 544 rows for the upper half, which leaves 1080 - 544
        // = 536 rows for the lower.
        assertEquals(544, jpeg(upper.first).getHeight());
        assertEquals(1920, jpeg(upper.first).getWidth());
        Pair<byte[], Rect> lower = (Pair<byte[], Rect>) encoder.pendingFrames.get(frameId);
        assertEquals(new Rect(0, 544, 1920, 1080), lower.second);

        // The count is read before jpegThread starts, so the wait is for exactly the two halves it
        // sends.
        int sent = standIn.frameCount;
        encoder.jpegThread.start();
        waitFor(() -> standIn.frameCount == sent + 2);
        // This is the lower half's header, the last one sent; its fields are little-endian.
        ByteBuffer header = ByteBuffer.wrap(standIn.lastFrameHeader).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(80, header.getInt(0));
        assertEquals(frameId, header.getInt(8));
        // Offset 16 holds 544, the lower half's top row, and offsets 24 and 26 hold its 1920 x 536
        // size.
        assertEquals(544, header.getInt(16));
        assertEquals(1920, header.getShort(24));
        assertEquals(536, header.getShort(26));
        // The source row stride 7680 fits in a signed short, so getShort compares without masking.
        assertEquals(1920 * 4, header.getShort(28));
        assertEquals(1, header.get(36));
        // 224 is above 127, so the signed byte is masked before it is compared.
        assertEquals(224, header.get(40) & 0xFF);
        assertEquals(FrameFormat.SMIDC_YUV_422.code, header.get(42));
        assertEquals(34, header.get(43));
        assertEquals(5, header.get(44));
        // Offset 72 holds a positive extra count, and offset 4 equals the JPEG length sent plus
        // that count.
        int extra = header.getInt(72);
        assertTrue(extra > 0);
        assertEquals(standIn.lastFrame.length + extra, header.getInt(4));
        // The lower-half JPEG is sent in a length that is a whole multiple of 1024 bytes and still
        // decodes as 1920 x 536.
        assertEquals(0, standIn.lastFrame.length % 1024);
        BufferedImage lowerImage = jpeg(standIn.lastFrame);
        assertEquals(1920, lowerImage.getWidth());
        assertEquals(536, lowerImage.getHeight());
        // Sending the lower half removes its entry from pendingFrames.
        assertFalse(encoder.pendingFrames.containsKey(frameId));
    }

    @Test
    public void slotCountFollowsTheAlgorithmAndDoneOrFailedFramesFreeSlots() throws Exception {
        // BaseSmiAdapter mode 2 with ScreenEncoder mode 1 gives 3 slots, BaseSmiAdapter mode 3
        // gives 2, and adding ScreenEncoder mode 4 gives 3.
        assertEquals(3, encoder.encodeSlots);
        BaseSmiAdapter.algorithmMode = 3;
        assertEquals(2, new ScreenEncoder(null, adapter, adapter).encodeSlots);
        ScreenEncoder.algorithmMode = 4;
        assertEquals(3, new ScreenEncoder(null, adapter, adapter).encodeSlots);
        // The modes are static and shared by every encoder, so they go back to bringUp's values
        // before the slots are used.
        ScreenEncoder.algorithmMode = 1;
        BaseSmiAdapter.algorithmMode = 2;
        // onFrameTransferred reaches this encoder's slots through the callback set here.
        adapter.callbackRef.set(new DeviceCallback(encoder));

        // All 3 permits are taken, as if three frames were in flight.
        assertTrue(encoder.slotSemaphore.tryAcquire(3));
        // One acknowledged frame frees one slot, from 0 to 1.
        adapter.onFrameTransferred(1, 0);
        assertEquals(1, encoder.slotSemaphore.availablePermits());
        // Four more acknowledgements would reach 5, but the permits stop at the slot count of 3.
        for (int i = 2; i < 6; i++)
            adapter.onFrameTransferred(i, 0);
        assertEquals(3, encoder.slotSemaphore.availablePermits());

        // A frame the encoder cannot compress gives its slot back at once.
        assertTrue(encoder.slotSemaphore.tryAcquire(3));
        // With all 3 slots taken, the failed compression gives one back (0 to 1) and queues no
        // frame.
        encoder.encodeFullFrame(adapter.nextFrameIndex(), new RgbaImage(false));
        assertEquals(1, encoder.slotSemaphore.availablePermits());
        assertTrue(encoder.frameQueue.isEmpty());
    }
}
