/*
 * MainActivity's multithread switch (kind 1): stores "open"/"close" in smi_sp_multithread_switch
 * and sets DeviceService.multithreadEnabled, which the next device start passes on.
 */
package unnamed;

import android.content.Context;
import android.widget.CompoundButton;

import com.cysania.usbdisplay.MainActivity;
import com.cysania.usbdisplay.service.DeviceService;

/**
 * Saves every change of the checked state and copies it into a static flag at once, so after each
 * toggle the stored string and DeviceService.multithreadEnabled agree.
 */
public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final int kind;

    public SwitchListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // apply writes to disk asynchronously, but readers of the same SharedPreferences see the
        // new string at once.
        activity.getApplicationContext().getSharedPreferences("smi_sp_multithread_switch", Context.MODE_PRIVATE)
                .edit().putString("switch", isChecked ? "open" : "close").apply();
        // The flag is static, so the value holds for the whole process.
        DeviceService.multithreadEnabled = isChecked;
    }
}
