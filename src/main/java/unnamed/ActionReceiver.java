/*
 * MainActivity's receiver (kind 1): RefreshUI refreshes the screen and its window colours;
 * GetFwLogOver shares the firmware log folder named in the "path" extra when the user asked for it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysania.usbdisplay.MainActivity;

public final class ActionReceiver extends BroadcastReceiver {
    public final int kind;
    public final MainActivity activity;

    public ActionReceiver(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("RefreshUI".equals(intent.getAction())) {
            activity.refreshUi();
            activity.updateWindowColors(activity.deviceService != null && activity.deviceService.isDeviceReady());
        } else if ("GetFwLogOver".equals(intent.getAction())) {
            if (activity.fwLogRequested && activity.deviceService != null) {
                activity.fwLogRequested = false;
                activity.deviceService.shareFile(intent.getStringExtra("path"));
            }
        }
    }
}
