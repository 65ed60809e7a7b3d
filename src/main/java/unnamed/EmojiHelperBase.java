/*
 * Emoji handling of a text view: the enabled flag, and wrapping its transformation method and
 * input filters for emoji.
 */
package unnamed;

import android.text.InputFilter;
import android.text.method.TransformationMethod;

public abstract class EmojiHelperBase {
    public abstract boolean isEnabled();

    public abstract void setEnabledInternal(boolean enabled);

    public abstract void setEnabled(boolean enabled);

    public abstract TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod);

    public abstract InputFilter[] getFilters(InputFilter[] filters);
}
