/*
 * Launch activity that never stays open: it routes the incoming intent and always calls finish()
 * at the end of onCreate. On SDK levels above S, the first launch goes to
 * PermissionExplainActivity and later launches go to handleLaunchIntent. On S and below,
 * handleLaunchIntent always runs. The is_first_launch preference is what separates a first launch
 * from a later one.
 */
package com.cysania.usbdisplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import com.cysania.usbdisplay.service.DeviceService;

import unnamed.BaseActivity;

public class EntryActivity
        extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getIntent();
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.S) {
            handleLaunchIntent(launchIntent);
        } else {
            SharedPreferences preferences = getSharedPreferences("is_first_launch", Context.MODE_PRIVATE);
            boolean isFirstLaunch = preferences.getBoolean("is_first_launch", true);
            // The flag is saved as false before the explanation screen starts, so only the first
            // launch ever shows it.
            if (isFirstLaunch || !preferences.contains("is_first_launch")){
                preferences.edit().putBoolean("is_first_launch", false).apply();
                startActivity(new Intent(EntryActivity.this, PermissionExplainActivity.class), null);
            } else {
                handleLaunchIntent(launchIntent);
            }
        }
        finish();
    }

    public final void handleLaunchIntent(Intent launchIntent) {
        // The service start happens on every routed launch while the static serviceRunning flag is
        // false, before the intent action is examined.
        if (!DeviceService.serviceRunning) {
            getApplicationContext().startForegroundService(new Intent(getApplicationContext(),
                    DeviceService.class));
        }
        // USB attach intents are sent again as a broadcast under the app-specific action with the
        // same EXTRA_DEVICE. Any other action opens MainActivity. A null intent or a null action
        // leads to nothing beyond the service start.
        if (launchIntent != null && launchIntent.getAction() != null) {
            if (launchIntent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                Parcelable device = launchIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Intent intent = new Intent("com.cysania.usbdisplay.SM77X.ACTION_USB_DEVICE_ATTACHED");
                intent.putExtra(UsbManager.EXTRA_DEVICE, device);
                sendBroadcast(intent);
            } else {
                Intent intent = new Intent(EntryActivity.this,MainActivity.class);
                startActivity(intent,null);
            }
        }

    }
}
