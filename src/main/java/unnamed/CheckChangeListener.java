/*
 * Listener of the "don't show again" check box in CheckJumpActivity's dialog; the dialog itself
 * keeps the checked-state array up to date, which the buttons read.
 */
package unnamed;

import android.content.DialogInterface;

public final class CheckChangeListener implements DialogInterface.OnMultiChoiceClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    }
}
