/*
 * Routes emoji text handling for a TextView to a TextHelperDelegate, but only while EmojiCompat.k is
 * non-null. While EmojiCompat.k is null, the wrapping and filter methods return their inputs unchanged and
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
        boolean invoke = EmojiCompat.k != null;
        if (!invoke) {
        } else {
            helper.setEnabledInternal(enabled);
        }
    }

    /**
     * With EmojiCompat.k null, the flag is stored straight into helper.enabled, so isEnabled still reports
     * it even though no delegate call is made.
     */
    @Override
    public final void setEnabled(boolean enabled) {
        boolean invoke = EmojiCompat.k != null;
        if (!invoke) {
            helper.enabled = enabled;
        } else {
            helper.setEnabled(enabled);
        }
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        boolean invoke = EmojiCompat.k != null;
        if (!invoke) {
        } else {
            transformationMethod = helper.wrapTransformationMethod(transformationMethod);
        }
        return transformationMethod;
    }

    @Override
    public final InputFilter[] getFilters(InputFilter[] inputFilterArray) {
        boolean invoke = EmojiCompat.k != null;
        if (!invoke) {
        } else {
            inputFilterArray = helper.getFilters(inputFilterArray);
        }
        return inputFilterArray;
    }

    public final TextHelperDelegate helper;
}
