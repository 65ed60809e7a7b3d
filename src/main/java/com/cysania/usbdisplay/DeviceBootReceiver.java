/*
 * Broadcast receiver that starts DeviceService as a foreground service after device boot or when
 * it gets the RESET_SERVICE action, and does nothing for any other action.
 */
package com.cysania.usbdisplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.cysania.usbdisplay.service.DeviceService;

import unnamed.IntUtils;

public class DeviceBootReceiver extends BroadcastReceiver {

    /**
     * Both branches make the same startForegroundService call through MyApplication.instance, so
     * the result does not depend on the SDK level, and MyApplication.instance must already be set.
     */
    public static void startDeviceService() {
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.S) MyApplication.instance.
                getApplicationContext().startForegroundService(new Intent(MyApplication.instance.
                        getApplicationContext(), DeviceService.class));
        else  MyApplication.instance.getApplicationContext().startForegroundService(new Intent(MyApplication.instance
                .getApplicationContext(), DeviceService.class));
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d("DeviceBootReceiver", "onReceive: ACTION_BOOT_COMPLETED");
            // On boot, when IntUtils.isMiui() is true, stores enabled=true in the autoStart
            // preferences before the service is started.
            if (IntUtils.isMiui()) {
                context.getSharedPreferences("autoStart", Context.MODE_PRIVATE).edit()
                        .putBoolean("enabled", true).apply();
            }
            startDeviceService();
        } else if ("com.cysania.usbdisplay.RESET_SERVICE".equals(intent.getAction())) {
            startDeviceService();
        }
    }
}
