/*
 * Dialog fragment base. dismissed and shownByMe are set by whoever adds it, the way
 * DialogFragment.show sets them.
 */
package unnamed;

import androidx.fragment.app.DialogFragment;

public class BaseDialog extends DialogFragment {
    public boolean dismissed;
    public boolean shownByMe;
}
