/*
 * Rows of the About dialog: "Get Fw Log" asks the adapter for its firmware log, "Get Host Log"
 * shares the app's own log folder; the other rows are information only.
 */
package unnamed;

import android.content.DialogInterface;

import com.cysania.usbdisplay.MainActivity;
import com.cysania.usbdisplay.SM77X.R;

public final class AboutItemListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String[] items;

    public AboutItemListener(MainActivity activity, String[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String item = items[which];
        if ("Get Fw Log".equals(item)) {
            activity.requestFwLog();
        } else if ("Get Host Log".equals(item)) {
            if (activity.deviceService != null) {
                activity.deviceService.shareFile(activity.logDirectory);
            } else {
                ToastHelper.show(activity.getApplicationContext(), activity.getString(R.string.no_file));
            }
        }
    }
}
