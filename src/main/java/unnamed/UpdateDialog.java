/*
 * The main screen's "update" dialog: tells the user the adapter's firmware is being updated.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.cysania.usbdisplay.SM77X.R;

public final class UpdateDialog extends BaseDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.tip_notification)
                .setMessage(R.string.fw_updating)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
