/*
 * Buttons of MainActivity's MIUI permission dialog: kind 2 opens MIUI's permission editor for this
 * app (or the app's details in the system settings where there is none), kind 3 closes the dialog.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.cysania.usbdisplay.MainActivity;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public PermissionDialogListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (kind == 2) {
            String pkg = activity.getPackageName();
            try {
                activity.startActivity(new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", pkg));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null)));
            }
        }
    }
}
