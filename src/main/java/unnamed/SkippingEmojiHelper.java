/*
 * Routes emoji text handling for a TextView to a TextHelperDelegate, but only while EmojiCompat.instance is
 * non-null. While EmojiCompat.instance is null, the wrapping and filter methods return their inputs unchanged and
 * setEnabledInternal does nothing.
 */
package unnamed;

import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.widget.TextView;

public final class SkippingEmojiHelper extends EmojiHelperBase {

    public SkippingEmojiHelper(TextView view) {

        super();
        this.helper = new TextHelperDelegate(view);
    }

    @Override
    public final boolean isEnabled() {
        return helper.enabled;
    }

    @Override
    public final void setEnabledInternal(boolean enabled) {
        if (EmojiCompat.instance != null) {
            helper.setEnabledInternal(enabled);
        }
    }

    /**
     * With EmojiCompat.instance null, the flag is stored straight into helper.enabled, so isEnabled still reports
     * it even though no delegate call is made.
     */
    @Override
    public final void setEnabled(boolean enabled) {
        if (EmojiCompat.instance == null) {
            helper.enabled = enabled;
        } else {
            helper.setEnabled(enabled);
        }
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        if (EmojiCompat.instance != null) {
            transformationMethod = helper.wrapTransformationMethod(transformationMethod);
        }
        return transformationMethod;
    }

    @Override
    public final InputFilter[] getFilters(InputFilter[] filters) {
        if (EmojiCompat.instance != null) {
            filters = helper.getFilters(filters);
        }
        return filters;
    }

    public final TextHelperDelegate helper;
}
