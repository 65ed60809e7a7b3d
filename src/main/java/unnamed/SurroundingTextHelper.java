/*
 * Hands text to EditorInfo as initial surrounding text, with zero as its start offset.
 */
package unnamed;

import android.view.inputmethod.EditorInfo;

public abstract class SurroundingTextHelper {
    public static void setSurroundingText(EditorInfo editorInfo,CharSequence text){
        editorInfo.setInitialSurroundingSubText(text,0);
    }
}
