/*
 * Base of the activity's action bar (DecorActionBar, ToolbarBar). release() is called when a
 * toolbar replaces the bar; a subclass lets go there of what it holds.
 */
package unnamed;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

public class ActionBarBase {
    public void release() {
    }

    /**
     * Text-field role (EmojiMultiAutoCompleteTextView): gives the editor the view's hint when an
     * input connection was made and the editor has none.
     */
    public static void updateEditorInfo(EditorInfo outAttrs, InputConnection connection, TextView view) {
        if (connection != null && outAttrs.hintText == null) {
            outAttrs.hintText = view.getHint();
        }
    }
}
