/*
 * Emoji handling of one TextView. While enabled, its transformation method is wrapped in an
 * EmojiTransformationMethod; disabling unwraps it. setEnabled also applies the change to the view,
 * setEnabledInternal only records it. Input filters are left as they are: the transformation
 * method does the emoji processing.
 */
package unnamed;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.widget.TextView;

public final class TextHelperDelegate {
    public final TextView textView;
    public boolean enabled = true;

    public TextHelperDelegate(TextView textView) {
        this.textView = textView;
    }

    public void setEnabledInternal(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        textView.setTransformationMethod(wrapTransformationMethod(textView.getTransformationMethod()));
    }

    public TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        if (enabled) {
            if (transformationMethod instanceof EmojiTransformationMethod || transformationMethod instanceof PasswordTransformationMethod) {
                return transformationMethod;
            }
            return new EmojiTransformationMethod(transformationMethod);
        }
        if (transformationMethod instanceof EmojiTransformationMethod) {
            return ((EmojiTransformationMethod) transformationMethod).mDelegate;
        }
        return transformationMethod;
    }

    public InputFilter[] getFilters(InputFilter[] filters) {
        return filters;
    }
}
