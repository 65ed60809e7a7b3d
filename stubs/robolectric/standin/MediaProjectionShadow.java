/*
 * Stand-in for the system's screen capture under Robolectric: a MediaProjection whose virtual
 * display shows what the phone shows, as RGBA images at the size asked, in the Surface it is given
 * (an ImageReader's). Robolectric cannot draw the app's window into pixels, so what the phone shows
 * is the picture the run sets with show(Bitmap) (mid grey until then), scaled to the display.
 * Frames come about every 50 ms while the display lives; SurfaceImageShadow hands each image the
 * frame's pixels. As on Android 14, a callback must be registered before a display is created;
 * stop() ends the displays and calls onStop once; stopAll() is the system's stop of every running one.
 */
package standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MediaProjection.class)
public class MediaProjectionShadow {
    private static volatile int[] picture;
    private static volatile int pictureWidth;
    private static volatile int pictureHeight;
    /** The last frame shown in each surface, by surface. */
    static final Map<Surface, ByteBuffer> frames = new ConcurrentHashMap<>();
    /** The projections given out and not stopped yet. */
    static final List<MediaProjectionShadow> running = new CopyOnWriteArrayList<>();

    private MediaProjection.Callback callback;
    private Handler callbackHandler;
    private boolean stopped;
    private final List<Thread> feeds = new ArrayList<>();

    /** What the phone shows from now on. */
    public static void show(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        pictureWidth = bitmap.getWidth();
        pictureHeight = bitmap.getHeight();
        picture = pixels;
    }

    /** The system stops every running projection (the user stops sharing from the status bar). */
    public static void stopAll() {
        for (MediaProjectionShadow projection : running) {
            projection.stop();
        }
    }

    @Resetter
    public static void reset() {
        picture = null;
        frames.clear();
        running.clear();
    }

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        this.callback = callback;
        this.callbackHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    @Implementation
    protected void unregisterCallback(MediaProjection.Callback callback) {
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback displayCallback, Handler handler) {
        if (callback == null) {
            throw new IllegalStateException("Must register a callback before starting capture");
        }
        if (stopped) {
            throw new SecurityException("The projection is stopped");
        }
        DisplayManager displayManager = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        final VirtualDisplay display = displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags, displayCallback, handler);
        Thread feed = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    Surface target = display.getSurface();
                    if (target == null) {
                        break;
                    }
                    int w = display.getDisplay().getWidth();
                    int h = display.getDisplay().getHeight();
                    frames.put(target, frame(w, h));
                    try {
                        Canvas canvas = target.lockCanvas(null);
                        target.unlockCanvasAndPost(canvas);
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        break;
                    } catch (RuntimeException e) {
                        // the reader was closed: the display shows nothing any more
                        break;
                    }
                }
            }
        }, "projection-" + name);
        feed.setDaemon(true);
        feeds.add(feed);
        feed.start();
        return display;
    }

    @Implementation
    protected void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        running.remove(this);
        for (Thread feed : feeds) {
            feed.interrupt();
        }
        final MediaProjection.Callback callback = this.callback;
        if (callback != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStop();
                }
            });
        }
    }

    /** One RGBA_8888 frame (rows of width*4 bytes) of the picture scaled to width x height. */
    static ByteBuffer frame(int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
        int[] pixels = picture;
        int pw = pictureWidth, ph = pictureHeight;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = pixels == null ? 0xFF808080 : pixels[(y * ph / height) * pw + x * pw / width];
                buffer.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        buffer.rewind();
        return buffer;
    }
}
