/*
 * Makes Editable objects, using the class held in the shared static editableClass when one is set,
 * and the platform default otherwise.
 */
package unnamed;

import android.text.Editable;

public final class CustomEditableFactory extends Editable.Factory {
    public static volatile CustomEditableFactory instance;
    public static Class editableClass;
    public static final Object lock = new Object();

    @Override // android.text.Editable.Factory
    public final Editable newEditable(CharSequence source) {
        // Read into a local once, so the null check and the use see the same value.
        Class editableClass = CustomEditableFactory.editableClass;
        if (editableClass != null) {
            return new ClassEditable(editableClass, source);
        }
        return super.newEditable(source);
    }
}
