/*
 * Editable text that remembers the class of the span watchers it is made for.
 */
package unnamed;

import android.text.SpannableStringBuilder;

public final class ClassEditable extends SpannableStringBuilder {
    public final Class watcherClass;

    public ClassEditable(Class watcherClass, CharSequence text) {
        super(text);
        this.watcherClass = watcherClass;
    }
}
