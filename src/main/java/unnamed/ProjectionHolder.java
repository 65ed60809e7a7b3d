/*
 * Holds the screen-capture projection (DeviceService.SESSION_HOLDER) and the shared state of the
 * consent request: requestCounter numbers each request, MediaProjectionActivity records the number
 * it came up for (sessionId) and whether it is showing (active). fallbackStart opens the activity
 * through a PendingIntent when a plain startActivity from the service did not bring it up.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ProjectionHolder {
    public MediaProjection projection;

    public static final AtomicInteger requestCounter = new AtomicInteger();
    public static final AtomicBoolean active = new AtomicBoolean(false);
    public static final AtomicBoolean pendingStart = new AtomicBoolean(false);
    public static volatile int sessionId;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void fallbackStart(Context context, Intent intent) {
        pendingStart.set(true);
        try {
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
            Log.w("MediaProjectionPermission", "[requestPermission] fallback start failed", e);
        }
    }
}
