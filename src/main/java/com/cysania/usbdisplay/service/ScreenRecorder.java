/*
 * Foreground service of media-projection type that turns the capture consent into the
 * MediaProjection. DeviceReceiver starts it with ACTION_CAPTURE_REQUEST_GRANTED and the
 * CaptureResult; it stores the projection in DeviceService.SESSION_HOLDER and broadcasts
 * ACTION_CAPTURE_STARTED. When the projection stops without the service being asked to
 * (stopRequested), the holder is cleared and DeviceService gets ACTION_PROJECT_STOPPED.
 */
package com.cysania.usbdisplay.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.cysania.usbdisplay.SM77X.R;

import unnamed.CaptureResult;
import unnamed.ServiceBinder;

public class ScreenRecorder extends Service {
    /**
     * Set by DeviceService before it stops this service; a projection stop is then not reported.
     */
    public boolean stopRequested;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !"com.cysania.usbdisplay.SM77X.ACTION_CAPTURE_REQUEST_GRANTED".equals(intent.getAction())) {
            return START_NOT_STICKY;
        }
        Notification notification = new Notification.Builder(this, "com.smi.usbDisplay.notification")
                .setSmallIcon(R.drawable.ic_stat_sys_launcher2)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.run))
                .build();
        // The media-projection type must be in place before the projection is asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(2, notification);
        }
        CaptureResult result = intent.getParcelableExtra("result");
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        final MediaProjection projection = manager.getMediaProjection(result.resultCode, result.data);
        if (projection == null) {
            Log.e("ScreenRecorder", "no media projection");
            stopSelf();
            return START_NOT_STICKY;
        }
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Log.d("ScreenRecorder", "projection stopped");
                if (DeviceService.SESSION_HOLDER.projection == projection) {
                    DeviceService.SESSION_HOLDER.projection = null;
                }
                if (!stopRequested) {
                    startService(new Intent(ScreenRecorder.this, DeviceService.class)
                            .setAction("com.cysania.usbdisplay.SM77X.ACTION_PROJECT_STOPPED"));
                }
            }
        }, new Handler(Looper.getMainLooper()));
        DeviceService.SESSION_HOLDER.projection = projection;
        sendBroadcast(new Intent("com.cysania.usbdisplay.SM77X.ACTION_CAPTURE_STARTED").setPackage(getPackageName()));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }
}
