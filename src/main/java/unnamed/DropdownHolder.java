/*
 * End icon of a drop-down text field: the auto-complete view, whether its popup is shown, and the
 * icon, which is shown checked while the popup is showing.
 */
package unnamed;

import android.view.View;
import android.widget.AutoCompleteTextView;

public final class DropdownHolder {
    public final AutoCompleteTextView autoCompleteView;
    public final View endIcon;
    public boolean popupShown;

    public DropdownHolder(AutoCompleteTextView autoCompleteView, View endIcon) {
        this.autoCompleteView = autoCompleteView;
        this.endIcon = endIcon;
    }

    public void setPopupShown(boolean shown) {
        endIcon.setActivated(shown);
    }
}
