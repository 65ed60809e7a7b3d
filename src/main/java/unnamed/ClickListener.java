/*
 * Click handlers of the main screen's status texts. Kind 0 (connection status): five quick taps
 * switch the stored USB speed between usb3 and usb2 (smi_usb_patch/speed, read into usb2Mode).
 * Kind 1 (multithread label) toggles the switch next to it. Kind 2 (OTG hint) opens the system
 * settings, where OTG is turned on.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.cysania.usbdisplay.MainActivity;
import com.cysania.usbdisplay.SM77X.R;

public final class ClickListener implements View.OnClickListener {
    public static final int TAPS = 5;
    public static final long TAP_INTERVAL_MS = 500;

    public final MainActivity activity;
    public final int kind;

    public ClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                long now = SystemClock.uptimeMillis();
                activity.clickCount = now - activity.lastClickTime <= TAP_INTERVAL_MS ? activity.clickCount + 1 : 1;
                activity.lastClickTime = now;
                if (activity.clickCount >= TAPS) {
                    activity.clickCount = 0;
                    MainActivity.usb2Mode = !MainActivity.usb2Mode;
                    activity.getApplicationContext().getSharedPreferences("smi_usb_patch", Context.MODE_PRIVATE)
                            .edit().putString("speed", MainActivity.usb2Mode ? "usb2" : "usb3").apply();
                    ToastHelper.show(activity.getApplicationContext(),
                            activity.getString(MainActivity.usb2Mode ? R.string.usb2_mode : R.string.usb3_mode));
                }
                break;
            }
            case 1:
                activity.multiSwitch.toggle();
                break;
            default:
                try {
                    activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    CrashLogger.report(e);
                }
                break;
        }
    }
}
