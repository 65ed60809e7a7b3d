/*
 * Captures a projected screen through a virtual display and turns each frame into encoded bytes
 * queued for sending. Algorithm 3 (the H.264 path) points the display at a MediaCodec input
 * surface, and drainCodecOutput copies codec output into encodedFrames. Algorithm 2, or
 * algorithmMode 4, points the display at an ImageReader instead, and runEncodeLoop or
 * processImages compresses images with SmiEncoder, either whole or as upper and lower halves. Both
 * paths store a (bytes, rect) pair under a frame id from controller.nextFrameIndex() and push that id onto
 * frameQueue, while slotSemaphore caps frames in flight whenever isEncodeAllowed holds. The
 * stopped flag ends every loop: stopEncoding sets it, and releaseResources tears down the codec,
 * display, reader and maps.
 */
package unnamed;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.cysania.smiencoder.SmiEncoder;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Built once per projection session; the constructor picks the slot count and creates the encode
 * thread, but it does not start that thread.
 */
public final class ScreenEncoder {
    public final CodecController controller;
    public final BaseSmiAdapter session;
    public Size videoSize;
    public EncoderParams encodeConfig;
    /**
     * Shared across instances; value 4 gives the H.264 setup three slots and sends resetResolution
     * down the ImageReader path even without algorithm 2.
     */
    public static int algorithmMode = 1;
    /**
     * Number of frames allowed in flight; it is fixed in the constructor before slotSemaphore is
     * sized from it, so a later change does not affect the semaphore.
     */
    public int encodeSlots = 3;
    /**
     * Set when the codec emits a config buffer; while it is set, saveEncodedFrame puts the stored
     * header in front of each frame and drainCodecOutput waits on this object after each frame.
     */
    public final AtomicBoolean idrPending = new AtomicBoolean(false);
    public boolean supportsIdr = true;
    public long totalEncodeTime = 0;
    public long totalBulkTime = 0;
    public int sequence = 0;
    /**
     * Always true, because the constructor assigns it once and it is final, so isEncodeAllowed in
     * practice depends on supportsIdr and the configuration.
     */
    public final boolean asyncEnabled;
    public ImageReader imageReader;
    /**
     * Static switch; when true, runEncodeLoop never splits frames, whatever the configuration
     * says.
     */
    public static boolean splitScreenDisabled;
    /**
     * 编码后的帧数据
     */
    public final EncoderParams encodedFrames;
    /**
     * 分割后的帧数据
     */
    public final EncoderParams jpegFrames;
    /**
     * 待发送的帧数据
     */
    public final ConcurrentHashMap pendingFrames;
    /**
     * 预配置数据
     */
    public byte[] codecHeader;
    /**
     * Not created in this class; resetResolution resizes it and swaps its surface, so it must be
     * assigned before that call.
     */
    public VirtualDisplay virtualDisplay;
    public MediaCodec encoder;
    public HandlerThread imageThread;
    public Handler imageHandler;
    public final MediaProjection projection;
    /**
     * Fixed at 480 in the constructor and passed on every virtual display resize.
     */
    public final int densityDpi;
    /**
     * 待发送的帧信号
     */
    public final Semaphore frameSignal = new Semaphore(0);
    /**
     * 待发送数据
     */
    public final ArrayBlockingQueue frameQueue = new ArrayBlockingQueue(5);
    public final VirtualDisplayCallback displayCallback;
    /**
     * Starts with encodeSlots permits; a frame takes one only when isEncodeAllowed is true, and a
     * frame that finds none free is dropped and counted in droppedFrames.
     */
    public final Semaphore slotSemaphore;
    public final EncoderParams resultCache = new EncoderParams(8);
    /**
     * 编码任务
     */
    public final ActionRunnable pipelineTask = new ActionRunnable(24, this);
    /**
     * 线程处理
     */
    public final ExecutorService encodeExecutor = Executors.newFixedThreadPool(2, new ThreadFactoryImpl(1, this));
    /**
     * 停止信号
     */
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * 编码线程
     */
    public Thread encodeThread;
    /**
     * jepg 编码线程
     */
    public Thread jpegThread;
    /**
     * 记录丢帧
     */
    public static int droppedFrames;

    public ScreenEncoder(final MediaProjection projection, final BaseSmiAdapter session, final CodecController controller) {
        this.encodedFrames = new EncoderParams(8);
        this.jpegFrames = new EncoderParams(8);
        this.pendingFrames = new ConcurrentHashMap();
        this.codecHeader = new byte[0];
        this.displayCallback = new VirtualDisplayCallback();
        this.videoSize = new Size(1920, 1080);
        this.projection = projection;
        this.controller = controller;
        this.session = session;
        this.asyncEnabled = true;
        // Queried once; the cached value feeds isEncodeAllowed for the life of this object.
        this.supportsIdr = controller.isNotWifiDock();
        ((BaseSmiAdapter) controller).callbackRef.set(new DeviceCallback(this));
        this.densityDpi = DisplayMetrics.DENSITY_XXHIGH;
        // Uses the session's mode width and height when both are non-zero, and otherwise takes
        // session.getPreferredResolution(), so the 1920x1080 assignment above is always
        // overwritten here.
        if (session.getModeInfo().width != 0 && session.getModeInfo().height != 0) {
            this.videoSize = new Size(session.getModeInfo().width, session.getModeInfo().height);
        }
        else {
            this.videoSize = session.getPreferredResolution();
        }
        // Slot selection: algorithm 3 gives two slots, or three when algorithmMode is 4; algorithm
        // 2 alone gives three; with neither, it logs and keeps the default of three.
        if (!AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 3)) {
            if (!AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 2)) {
                log("ALG not support");
            }
            else {
                this.encodeSlots = 3;
            }
        }
        else {
            if (ScreenEncoder.algorithmMode == 4) {
                this.encodeSlots = 3;
            }
            else {
                switch (Build.MANUFACTURER) {
                    case "Meizu":
                    case "OPPO":
                    case "LG":
                    case "vivo":
                    case "Sony":
                    case "Coolpad":
                    case "Xiaomi":
                    case "samsung":
                        break;
                    case "HUAWEI":
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            log("Android version < 9.0");
                            break;
                        }
                        if (Build.MODEL.equalsIgnoreCase("JSN-AL00a")) {
                            log("Support Honor 8X");
                            break;
                        }
                        if (Build.MODEL.equalsIgnoreCase("HLK-AL00")) {
                            log("Support Honor 9X");
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Reached from every manufacturer case, because those cases only log, so this
                // branch always ends with two slots.
                this.encodeSlots = 2;
            }
        }
        // One counter shared by whichever EncodeRunnable is built; the threads are only
        // constructed here and must be started elsewhere.
        final AtomicInteger counter = new AtomicInteger();
        if (AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 3)) {
            this.encodeThread = new Thread(new EncodeRunnable(this, counter, 0));
        }
        else if (AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 2)) {
            this.jpegThread = new Thread(new EncodeRunnable(this, counter, 1));
        }
        else {
            log("ALG not support");
            // With no supported algorithm neither thread exists, yet the semaphore below is still
            // created.
            MessageBus.post(130, "No media algorithm is supported", AppConfig.serviceCallbacks);
        }
        // Must come after the slot decision above, because the permit count is read only once,
        // here.
        this.slotSemaphore = new Semaphore(this.encodeSlots);
    }

    public static void log(final String message) {
        if (AppConfig.debugLogging) {
            Log.d("SmiEncode", message);
        }
    }

    /**
     * Builds an H.264 format, configures a new MediaCodec as an encoder and returns its input
     * surface for the virtual display to draw into; it returns null only when the retry below
     * fails with IOException.
     */
    public final Surface createEncoderSurface(final EncoderParams encoderParams, final Integer width, final Integer height) throws InvalidObjectException {
        final MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        videoFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger("bitrate", encoderParams.getInt("bitrate"));
        videoFormat.setInteger("frame-rate", encoderParams.getInt("frame-rate"));
        // These keys replace the width and height given to createVideoFormat with videoSize, so
        // callers should set videoSize first, as resetResolution does.
        videoFormat.setInteger("width", this.videoSize.getWidth());
        videoFormat.setInteger("height", this.videoSize.getHeight());
        videoFormat.setInteger("i-frame-interval", encoderParams.getInt("i-frame-interval"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            videoFormat.setInteger("max-bframes", encoderParams.getInt("max-bframes"));
            videoFormat.setInteger("max-fps-to-encoder", encoderParams.getInt("frame-rate"));
        }
        // MediaFormat reads this key in microseconds, so the codec repeats the last frame after
        // 100 ms without a new one.
        videoFormat.setInteger("repeat-previous-frame-after", 100000);
        // API 33 and later set only a maximum QP, taken from the video-qp-average entry; API 31
        // and 32 set both bounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            videoFormat.setInteger("video-qp-max", encoderParams.getInt("video-qp-average"));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            videoFormat.setInteger("video-qp-min", encoderParams.getInt("video-qp-min"));
            videoFormat.setInteger("video-qp-max", encoderParams.getInt("video-qp-max"));
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            videoFormat.setInteger("bitrate-mode", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        }
        log("created video format: " + videoFormat);
        // A failure on the first configure is logged and the field is cleared, so the retry below
        // runs.
        try {
            this.encoder = MediaCodec.createEncoderByType("video/avc");
            this.encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        catch (Exception ex) {
            CrashLogger.report(ex);
            log("mEncoder configure Error:" + ex.getMessage());
            this.encoder = null;
        }
        if (this.encoder == null) {
            // Retries once with a fixed bitrate of 8,000,000; only IOException is caught here, so
            // a second failure of another type reaches the caller.
            try {
                this.encoder = MediaCodec.createEncoderByType("video/avc");
                videoFormat.setInteger("bitrate", 8000000);
                this.encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            catch (IOException ex) {
                this.encoder = null;
                return null;
            }
        }
        // MediaCodec requires createInputSurface after configure and before start, which is why
        // the surface is taken at this point.
        final Surface inputSurface = this.encoder.createInputSurface();
        log("created input surface: " + inputSurface);
        this.encoder.start();
        return inputSurface;
    }

    /**
     * Reports the current videoSize and the configured frame rate, converted to a Double, to the
     * controller.
     */
    public final void notifyFrameRate() throws InvalidObjectException {
        log("CONTROL_VIDEO_CONTROL: FPS: " + this.encodeConfig.getInt("frame-rate") + " " + this.videoSize);
        this.controller.applyResolution(this.videoSize, Double.valueOf(this.encodeConfig.getInt("frame-rate")));
    }

    /**
     * Moves capture to a new size. Example: 0 x 720 fails the non-zero test and becomes 1920 x
     * 1080, while a size equal to the current videoSize returns before the configuration is
     * reloaded.
     */
    public final void resetResolution(final int width, final int height) throws InvalidObjectException {
        log("resetMediaResolution: " + width + " x " + height);
        if (this.videoSize.getWidth() == width && this.videoSize.getHeight() == height) {
            return;
        }
        final Size size = new Size(width, height);
        if (size.getWidth() != 0 && size.getHeight() != 0) {
            this.videoSize = size;
        }
        else {
            this.videoSize = new Size(1920, 1080);
        }
        // Reloaded on every real size change, before either path reads the bitrate, frame rate or
        // JPEG settings from it.
        this.encodeConfig = this.controller.getEncoderParams(BaseSmiAdapter.algorithmMode);
        // Takes the ImageReader path when algorithm 2 is supported or algorithmMode is 4;
        // otherwise it takes the H.264 path, if algorithm 3 is supported.
        if (!AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 2) && ScreenEncoder.algorithmMode != 4) {
            if (AlgorithmSupport.isMode(BaseSmiAdapter.algorithmMode, 3)) {
                log("CONTROL_VIDEO_CONTROL: OFF");
                // The old codec is stopped and released before a new one is built; stop may throw
                // if the codec never started, and release still runs in finally.
                this.controller.clearScreen();
                if (this.encoder != null) {
                    try {
                        this.encoder.stop();
                    }
                    catch (IllegalStateException ex) {
                        log("catch " + ex.getMessage());
                    }
                    finally {
                        this.encoder.release();
                        this.encoder = null;
                    }
                }
                final Surface encoderSurface;
                try {
                    encoderSurface = this.createEncoderSurface(this.encodeConfig, width, height);
                }
                catch (Exception ex) {
                    log("resetMediaResolution catch" + ex.getMessage());
                    CrashLogger.report(ex);
                    CrashReporter.report(ex);
                    return;
                }
                // The display gets the raw width and height while the codec format takes
                // videoSize; the two differ only when a zero dimension was replaced by the
                // default.
                this.virtualDisplay.resize(width, height, this.densityDpi);
                this.virtualDisplay.setSurface(encoderSurface);
                log("created MediaCodec virtual display: " + this.virtualDisplay);
                this.notifyFrameRate();
            }
            else {
                log("ALG not support");
                MessageBus.post(130, "No media algorithm is supported", AppConfig.serviceCallbacks);
            }
        }
        else {
            if (this.imageReader != null) {
                this.imageReader.close();
            }
            // The old reader is closed first; the new one holds at most three images, so every
            // acquired image must be closed to keep frames flowing.
            this.imageReader = ImageReader.newInstance(this.videoSize.getWidth(), this.videoSize.getHeight(), PixelFormat.RGBA_8888, 3);
            final Surface surface = this.imageReader.getSurface();
            this.virtualDisplay.resize(this.videoSize.getWidth(), this.videoSize.getHeight(), this.densityDpi);
            this.virtualDisplay.setSurface(surface);
            // A listener belongs to one reader instance, so the replacement reader needs it
            // attached again.
            this.setupImageListener();
            log("Resize ImageReader virtual display: " + this.virtualDisplay);
        }
    }

    /**
     * Compresses the image as two JPEG halves at once: a SplitJpegTask on encodeExecutor takes the
     * lower half while this thread compresses the upper half with SmiEncoder; if either fails, the
     * frame goes to session.onFrameTransferred with 0 and nothing is queued.
     */
    public final void encodeSplitFrame(final int frameId, final Image image) throws InterruptedException {
        // Registers the frame with the session before any work starts; the failure paths below
        // report back through session.onFrameTransferred with the same id.
        this.session.recordSendTime(frameId, Integer.MAX_VALUE);
        final int width = image.getWidth();
        final int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        final int rowStride = planes[0].getRowStride();
        // upper half height, rounded up to a multiple of 16
        final int upperHeight = height / 2 + 15 & 0xFFFFFFF0;
        // Example: a 1080-row image gives 540 + 15 = 555, which the mask cuts to 544 rows on top,
        // leaving 536 below.
        log("upper screen : " + width + "x" + upperHeight);
        log("lower screen : " + width + "x" + (height - upperHeight));
        final Future lowerHalf = this.encodeExecutor.submit(new SplitJpegTask(this, buffer, upperHeight, width, rowStride, height, frameId, 1));
        final int[] stats = new int[2];
        byte[] jpegData;
        try {
            // The native call fills stats with timing figures; index 1 is logged as the internal
            // cost.
            jpegData = SmiEncoder.compressJPEGbyRegion(buffer, 0, 0, width, rowStride, upperHeight, stats, this.encodeConfig.getInt("jpeg-quality"), this.encodeConfig.getInt("color-subsamp"));
        }
        catch (InvalidObjectException ex) {
            // The lower half still reads the image buffer, so it is waited for before returning.
            try {
                lowerHalf.get();
            }
            catch (ExecutionException ignored) {
            }
            this.session.onFrameTransferred(frameId, 0);
            return;
        }
        log("main Thread internal cost: " + stats[1]);
        // Blocking on the child future means that, on the success path, both halves have finished
        // reading the image buffer before this method returns and the caller closes the image.
        try {
            log("child Thread internal cost: " + ((int[]) lowerHalf.get())[1]);
        }
        catch (ExecutionException ex) {
            this.session.onFrameTransferred(frameId, 0);
            return;
        }
        // Only the upper JPEG is stored here, with a rect spanning the whole image; the id is then
        // offered to frameQueue with a one-second timeout, and the result of the offer is ignored.
        this.jpegFrames.offer(frameId, new Pair(jpegData, new Rect(0, 0, width, height)), 0L);
        this.frameQueue.offer(frameId, 1L, TimeUnit.SECONDS);
    }

    /**
     * Copies one codec output buffer into a new array stored under a fresh frame id, then queues
     * the id; the caller releases the buffer afterwards.
     */
    public final void saveEncodedFrame(final int index, final MediaCodec.BufferInfo bufferInfo) throws InterruptedException {
        log("got buffer, info: size=" + bufferInfo.size + ", presentationTimeUs=" + bufferInfo.presentationTimeUs + ", flags=" + bufferInfo.flags);
        final ByteBuffer outputBuffer = this.encoder.getOutputBuffer(index);
        if (outputBuffer != null) {
            // When isEncodeAllowed holds and no slot permit is free, the buffer is skipped and
            // counted; otherwise this frame keeps the permit it took.
            if (this.isEncodeAllowed() && !this.slotSemaphore.tryAcquire()) {
                log("drop frame " + ++ScreenEncoder.droppedFrames);
                return;
            }
            final int frameId = this.controller.nextFrameIndex();
            ((Buffer) outputBuffer).position(bufferInfo.offset);
            ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
            this.session.recordSendTime(frameId, Integer.MAX_VALUE);
            // The array always reserves room for codecHeader, but the header bytes are copied in
            // front only while idrPending is set.
            final byte[] array = new byte[outputBuffer.remaining() + this.codecHeader.length];
            int length = 0;
            if (this.idrPending.get()) {
                System.arraycopy(this.codecHeader, 0, array, 0, this.codecHeader.length);
                length = this.codecHeader.length;
            }
            outputBuffer.get(array, length, outputBuffer.remaining());
            this.encodedFrames.offer(frameId, new Pair(array, new Rect(0, 0, this.videoSize.getWidth(), this.videoSize.getHeight())), 0L);
            log("saveEncodedFrame: send Frame " + frameId + "IDR: " + this.idrPending.get());
            // If frameQueue stays full for one second the id is dropped, although the data stays
            // in encodedFrames.
            if (!this.frameQueue.offer(frameId, 1L, TimeUnit.SECONDS)) {
                log("Can't transfer frame #" + frameId + ", drop it");
            }
        }
    }

    /**
     * Compresses the whole image in one multithreaded SmiEncoder call and stores the JPEG under
     * frameId, with a rect covering the full image.
     */
    public final void encodeFullFrame(final int frameId, final Image image) throws InterruptedException {
        this.session.recordSendTime(frameId, Integer.MAX_VALUE);
        final int width = image.getWidth();
        final int height = image.getHeight();
        final Image.Plane plane = image.getPlanes()[0];
        final ByteBuffer buffer = plane.getBuffer();
        final int rowStride = plane.getRowStride();
        final int[] stats = new int[2];
        byte[] jpegData;
        try {
            final int quality = this.encodeConfig.getInt("jpeg-quality");
            final int subsampling = this.encodeConfig.getInt("color-subsamp");
            jpegData = SmiEncoder.compressJPEGbyRegionMT(buffer, 0, 0, width, rowStride, height, stats, quality, subsampling);
        }
        catch (InvalidObjectException ex) {
            this.session.onFrameTransferred(frameId, 0);
            return;
        }
        if (jpegData != null) {
            // A JPEG stream starts with byte 0xFF, which reads as -1 in a signed Java byte; any
            // other first byte posts message 130 and the frame is not queued; its slot is freed.
            if (jpegData[0] != -1) {
                log("SmiEncode output data error!");
                MessageBus.post(130, "SmiEncoder output data error", AppConfig.serviceCallbacks);
                this.session.onFrameTransferred(frameId, 0);
                return;
            }
            this.jpegFrames.offer(frameId, new Pair(jpegData, new Rect(0, 0, width, height)), 0L);
            this.frameQueue.offer(frameId, 1L, TimeUnit.SECONDS);
        }
        else {
            log("SmiEncoder compressJPEG failed!");
            this.session.onFrameTransferred(frameId, 0);
        }
    }

    /**
     * Keeps a copy of the codec config buffer in codecHeader, replacing any earlier one, so
     * saveEncodedFrame can put it in front of the frames that follow.
     */
    public final void saveCodecHeader(final int index, final MediaCodec.BufferInfo bufferInfo) {
        log("got header, info: size=" + bufferInfo.size + ", presentationTimeUs=" + bufferInfo.presentationTimeUs + ", flags=" + bufferInfo.flags);
        final ByteBuffer outputBuffer = this.encoder.getOutputBuffer(index);
        if (outputBuffer != null) {
            ((Buffer) outputBuffer).position(bufferInfo.offset);
            ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
            outputBuffer.get(this.codecHeader = new byte[outputBuffer.remaining()]);
            // When the session's layoutVersion is 2, the shared BaseSmiAdapter.pendingStreamReset flag is set once a
            // header arrives.
            if (this.session.layoutVersion == 2) {
                BaseSmiAdapter.pendingStreamReset = true;
            }
        }
    }

    /**
     * Decides whether frames must hold a slot permit. For algorithm 3 it needs asyncEnabled and
     * supportsIdr, plus either no configuration yet or an i-frame-interval of 0; if the interval
     * cannot be read, only the first two checks apply. Other algorithms need only asyncEnabled and
     * supportsIdr.
     */
    public final boolean isEncodeAllowed() {
        if (BaseSmiAdapter.algorithmMode == 0) {
            throw null;
        }
        final boolean supportsIdr = this.supportsIdr;
        final boolean asyncEnabled = this.asyncEnabled;
        if (BaseSmiAdapter.algorithmMode == 3) {
            if (this.encodeConfig == null) {
                if (asyncEnabled && supportsIdr) {
                    return true;
                }
                return false;
            }
            else {
                try {
                    if (this.encodeConfig.getInt("i-frame-interval") == 0 && asyncEnabled && supportsIdr) {
                        return true;
                    }
                    return false;
                }
                catch (InvalidObjectException ex) {
                    log("H264 encoder sets an invalid parameter");
                    return asyncEnabled && supportsIdr;
                }
            }
        }
        if (!asyncEnabled || !supportsIdr) {
            return false;
        }
        return true;
    }

    /**
     * Attaches ImageReadySignal to the current reader on a handler thread that is created once, on
     * first use, and reused across readers until releaseResources quits it.
     */
    public final void setupImageListener() {
        if (this.imageReader == null) {
            return;
        }
        if (this.imageThread == null) {
            (this.imageThread = new HandlerThread("ImageReaderCB", android.os.Process.THREAD_PRIORITY_DISPLAY)).start();
            this.imageHandler = new Handler(this.imageThread.getLooper());
        }
        this.imageReader.setOnImageAvailableListener(new ImageReadySignal(this), this.imageHandler);
    }

    /**
     * Sets stopped under its monitor and wakes any thread waiting on it. Draining frameSignal and
     * then releasing one permit wakes runEncodeLoop exactly once, so it sees the flag; shutdownNow
     * tries to interrupt running split tasks.
     */
    public final void stopEncoding() {
        synchronized (this.stopped) {
            this.stopped.set(true);
            this.stopped.notifyAll();
        }
        this.frameSignal.drainPermits();
        this.frameSignal.release();
        log("quit");
        this.encodeExecutor.shutdownNow();
    }

    /**
     * H.264 output loop: until stopped is set, it polls the codec with a 100 ms timeout and stores
     * config buffers as the header and all other buffers as frames.
     */
    public final void drainCodecOutput() throws InterruptedException {
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (!this.stopped.get()) {
            // While BaseSmiAdapter.capturePausedFlag is set or no codec exists, the loop idles in 10 ms sleeps
            // instead of touching the codec.
            if (BaseSmiAdapter.capturePausedFlag || this.encoder == null) {
                SystemClock.sleep(10L);
            }
            else {
                int outputIndex;
                try {
                    outputIndex = this.encoder.dequeueOutputBuffer(bufferInfo, 100000L);
                }
                catch (IllegalStateException ex) {
                    log("IllegalStateException Error:" + ex.getMessage());
                    this.controller.changeMaxResolution();
                    outputIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                }
                // In MediaCodec, -1 means try again later and -2 means the output format changed;
                // any other negative code is skipped.
                if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                }
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.i("SmiEncode", "output format changed. new format: " + this.encoder.getOutputFormat());
                }
                else {
                    if (outputIndex < 0) {
                        continue;
                    }
                    try {
                        // Flag bit 2 marks a codec config buffer, which carries stream header data
                        // rather than a frame.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0x0) {
                            this.idrPending.set(true);
                            this.saveCodecHeader(outputIndex, bufferInfo);
                        }
                        else {
                            this.saveEncodedFrame(outputIndex, bufferInfo);
                            // After a frame stored while idrPending is set, waits up to 100 ms on
                            // idrPending; a notify on that object ends the wait early.
                            synchronized (this.idrPending) {
                                if (this.idrPending.get()) {
                                    this.idrPending.wait(100L);
                                }
                            }
                        }
                    }
                    finally {
                        // The output buffer goes back to the codec even when saving throws, so the
                        // codec does not run out of buffers.
                        this.encoder.releaseOutputBuffer(outputIndex, false);
                    }
                }
            }
        }
    }

    /**
     * ImageReader loop that splits every frame: a JpegTask takes the upper half and a
     * SplitJpegTask the lower, then each half is sent through controller.sendFrame, the upper with tag 33
     * and the lower with tag 34.
     */
    public final void processImages() throws InterruptedException {
        while (!this.stopped.get()) {
            if (BaseSmiAdapter.capturePausedFlag || this.imageReader == null) {
                SystemClock.sleep(10L);
            }
            else {
                final Image image = this.imageReader.acquireLatestImage();
                if (image != null) {
                    // A dropped image is still closed below, so the reader can reuse its slot.
                    if (this.isEncodeAllowed() && !this.slotSemaphore.tryAcquire()) {
                        log("drop: " + ++ScreenEncoder.droppedFrames);
                    }
                    else {
                        final long start = System.currentTimeMillis();
                        final int frameId = this.controller.nextFrameIndex();
                        final int width = image.getWidth();
                        final int height = image.getHeight();
                        final Image.Plane[] planes = image.getPlanes();
                        final int rowStride = planes[0].getRowStride();
                        final ByteBuffer buffer = planes[0].getBuffer();
                        // upper half height, rounded up to a multiple of 16
                        final int upperHeight = height / 2 + 15 & 0xFFFFFFF0;
                        log("upper screen : " + width + "x" + upperHeight);
                        log("lower screen : " + width + "x" + (height - upperHeight));
                        final List tasks = Arrays.asList(new Callable[]{new JpegTask(this, buffer, width, rowStride, upperHeight, frameId), new SplitJpegTask(this, buffer, upperHeight, width, rowStride, height, frameId, 0)});
                        // invokeAll blocks until both halves finish, so the image is not closed
                        // while a task still reads its buffer.
                        final List<Future> futures = this.encodeExecutor.invokeAll(tasks);
                        for (final Future future : futures) {
                            try {
                                log("Frame[" + frameId + "] result: [ " + ((Pair) future.get()).first + "]: " + Arrays.toString((int[]) ((Pair) future.get()).second));
                            }
                            catch (ExecutionException ex) {
                                continue;
                            }
                        }
                        // The upper half is taken from jpegFrames, waiting up to one second.
                        final Pair<byte[], Rect> upper = (Pair<byte[], Rect>)this.jpegFrames.poll(frameId, 1L);
                        final long upperStart = System.currentTimeMillis();
                        ResultCode firstResult = ResultCode.SMIDC_NO_ERROR;
                        // Sends only when session.getMonitorCount() is above zero; otherwise the result stays at
                        // no-error and the data is simply discarded.
                        if (this.session.getMonitorCount() > 0) {
                            firstResult = this.controller.sendFrame(ByteBuffer.wrap(upper.first), upper.second, FrameFormat.SMIDC_JPEG, frameId, (byte)33, false);
                        }
                        else {
                            log("Error:no monitor connect!");
                        }
                        final long bulkTime = System.currentTimeMillis() - upperStart;
                        this.totalBulkTime += bulkTime;
                        log("f:" + frameId + " Bulk1 : " + bulkTime);
                        this.jpegFrames.pending.remove(frameId);
                        if (firstResult != ResultCode.SMIDC_NO_ERROR) {
                            this.stopEncoding();
                        }
                        // The lower half is read from pendingFrames; when it is absent, only the
                        // upper half is sent for this frame.
                        final Pair<byte[], Rect> lower = (Pair<byte[], Rect>)this.pendingFrames.get(frameId);
                        if (lower != null) {
                            final long lowerStart = System.currentTimeMillis();
                            ResultCode secondResult = ResultCode.SMIDC_NO_ERROR;
                            if (this.session.getMonitorCount() > 0) {
                                secondResult = this.controller.sendFrame(ByteBuffer.wrap(lower.first), lower.second, FrameFormat.SMIDC_JPEG, frameId, (byte)34, false);
                            }
                            else {
                                log("Error:no monitor connect!");
                            }
                            final long bulkTime2 = System.currentTimeMillis() - lowerStart;
                            this.totalBulkTime += bulkTime2;
                            log("f:" + frameId + " Bulk2 : " + bulkTime2);
                            this.pendingFrames.remove(frameId);
                            if (secondResult != ResultCode.SMIDC_NO_ERROR) {
                                this.stopEncoding();
                            }
                        }
                        final long end = System.currentTimeMillis();
                        this.totalEncodeTime += end - start;
                        log("TJencode:  " + (end - start) + "  Avg :  " + this.totalEncodeTime / (frameId + 1));
                    }
                    image.close();
                }
                // A 5 ms pause between polls, whether or not an image was available.
                SystemClock.sleep(5L);
            }
        }
    }

    /**
     * Main ImageReader loop: starts pipelineTask on its own single-thread executor, then for each
     * frameSignal permit takes the latest image and encodes it split or whole.
     */
    public final void runEncodeLoop() throws InterruptedException {
        final ExecutorService pipelineExecutor = Executors.newSingleThreadExecutor();
        pipelineExecutor.execute(this.pipelineTask);
        // Its thread ends once pipelineTask returns.
        pipelineExecutor.shutdown();
        try {
            while (!stopped.get()) {
                if (BaseSmiAdapter.capturePausedFlag || this.imageReader == null) {
                    SystemClock.sleep(10L);
                }
                else {
                    while (true) {
                        // wait until a new image is signalled or encoding stops
                        if (!stopped.get() && !this.frameSignal.tryAcquire(5L, TimeUnit.MILLISECONDS)) {
                            continue;
                        }
                        // Checked again after the wait, so a permit released by stopEncoding ends
                        // the loop instead of reading an image.
                        if (stopped.get()) {
                            return;
                        }
                        Image image = null;
                        try {
                            image = this.imageReader.acquireLatestImage();
                            if (image == null) {
                                // If no image is ready despite the signal, control returns to the
                                // outer loop, which checks BaseSmiAdapter.capturePausedFlag and the reader again.
                                break;
                            }
                            if (this.isEncodeAllowed() && !this.slotSemaphore.tryAcquire()) {
                                log("drop " + ++ScreenEncoder.droppedFrames);
                            } else {
                                final int frameId = this.controller.nextFrameIndex();
                                // Splitting needs splitScreenDisabled false, a non-zero
                                // support-split-screen and more than 1,440,000 pixels. Example:
                                // 1920 x 1080 = 2,073,600 pixels is split, while 1280 x 720 =
                                // 921,600 is encoded whole.
                                if (!ScreenEncoder.splitScreenDisabled && this.encodeConfig.getInt("support-split-screen") != 0) {
                                    final int pixelCount = image.getWidth() * image.getHeight();
                                    if (pixelCount > 1440000) {
                                        this.encodeSplitFrame(frameId, image);
                                    } else {
                                        this.encodeFullFrame(frameId, image);
                                    }
                                } else {
                                    this.encodeFullFrame(frameId, image);
                                }
                            }
                        } catch (InvalidObjectException ex) {
                            // A configuration read that throws InvalidObjectException ends the
                            // loop with a RuntimeException; the image is still closed in finally.
                            throw new RuntimeException(ex);
                        }
                        finally {
                            // Closing every acquired image, dropped or encoded, returns its slot
                            // to the reader, which holds at most three.
                            if (image != null) {
                                image.close();
                            }
                        }
                        break;
                    }
                }
            }
        }
        finally {
            // The listener is detached whenever the loop exits, including by exception.
            if (this.imageReader != null) {
                this.imageReader.setOnImageAvailableListener(null, null);
            }
        }
    }

    /**
     * Tears down the codec, virtual display, projection, reader and handler thread, then clears
     * the frame maps; it neither sets stopped nor shuts down encodeExecutor, since stopEncoding
     * does both.
     */
    public final void releaseResources() {
        log("--------->release: ");
        ((BaseSmiAdapter) this.controller).callbackRef.set(null);
        if (this.encoder != null) {
            try {
                // stop may throw if the codec is not running; release still runs in finally, and
                // the field is cleared.
                this.encoder.stop();
            }
            catch (IllegalStateException ex) {
                log("catch " + ex.getMessage());
            }
            finally {
                this.encoder.release();
                this.encoder = null;
            }
        }
        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
            this.virtualDisplay = null;
        }
        if (this.projection != null) {
            // The projection is stopped, but the field keeps its reference because it is final.
            this.projection.stop();
        }
        if (this.imageReader != null) {
            this.imageReader.close();
            this.imageReader.setOnImageAvailableListener(null, null);
            this.imageReader = null;
        }
        if (this.imageThread != null) {
            this.imageThread.quitSafely();
            this.imageThread = null;
            this.imageHandler = null;
        }
        this.jpegFrames.pending.clear();
        this.encodedFrames.pending.clear();
        this.pendingFrames.clear();
    }
}
