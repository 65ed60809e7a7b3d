/*
 * Buttons of CheckJumpActivity's background-permission dialog. Both store "no" in
 * background_pop/pop when "don't show again" is checked and close the activity; kind 1 first opens
 * the vendor's startup manager (or the app's details in the system settings).
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.cysania.usbdisplay.CheckJumpActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final boolean[] state;
    public final CheckJumpActivity activity;
    public final int kind;

    public DialogClickListener(boolean[] state, CheckJumpActivity activity, int kind) {
        this.state = state;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (state[0]) {
            activity.getSharedPreferences("background_pop", Context.MODE_PRIVATE).edit().putString("pop", "no").apply();
        }
        if (kind == 1) {
            try {
                activity.startActivity(new Intent().setComponent(new ComponentName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
            } catch (ActivityNotFoundException | SecurityException e) {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null)));
            }
        }
        dialog.dismiss();
        activity.finish();
    }
}
