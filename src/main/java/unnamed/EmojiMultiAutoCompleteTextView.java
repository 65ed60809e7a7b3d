/*
 * A multi-entry autocomplete text field that routes background tinting, compound drawable tinting
 * and emoji handling through three helpers. The constructor loads each helper from the same
 * attributes and default style. The overrides pass background, drawable, text appearance and key
 * listener changes to the helpers, so tints are reapplied after each change. Input connections and
 * key listeners are wrapped by the emoji helper before use.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.MultiAutoCompleteTextView;

import com.cysania.usbdisplay.SM77X.R;

public final class EmojiMultiAutoCompleteTextView extends MultiAutoCompleteTextView {
    /**
     * Only popupBackground is requested, so index 0 of the styled attributes refers to it.
     */
    public static final int[] POPUP_ATTRS = {android.R.attr.popupBackground};
    public final BackgroundTintHelper backgroundHelper;
    public final CompoundDrawableTintHelper compoundDrawableHelper;
    public final AppConfig emojiHelper;

    public EmojiMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.autoCompleteTextViewStyle);

        TintContextUtil.prepare(context);
        EmojiViewHelper.checkTheme(this, getContext());

        StyledAttributes attributes = StyledAttributes.obtain(getContext(), attrs, POPUP_ATTRS, R.attr.autoCompleteTextViewStyle);
        // Sets the drop-down background only when the attribute is present and keeps the default
        // otherwise; the attributes are recycled right after.
        if (attributes.typedArray.hasValue(0)) {
            setDropDownBackgroundDrawable(attributes.getDrawable(0));
        }
        attributes.recycle();

        backgroundHelper = new BackgroundTintHelper(this);
        backgroundHelper.loadFromAttributes(attrs, R.attr.autoCompleteTextViewStyle);

        compoundDrawableHelper = new CompoundDrawableTintHelper(this);
        compoundDrawableHelper.loadFromAttributes(attrs, R.attr.autoCompleteTextViewStyle);
        compoundDrawableHelper.applyCompoundDrawablesTints();

        emojiHelper = new AppConfig(this, 4);
        emojiHelper.loadFromAttributes(attrs, R.attr.autoCompleteTextViewStyle);

        KeyListener currentListener = getKeyListener();
        // Key listeners that are NumberKeyListener instances are left unwrapped.
        if (!(currentListener instanceof NumberKeyListener)) {
            boolean wasFocusable = isFocusable();
            boolean wasClickable = isClickable();
            boolean wasLongClickable = isLongClickable();
            int inputType = getInputType();

            // Goes through super.setKeyListener so the override below does not wrap the listener a
            // second time. TextView.setKeyListener resets the input type and the focusable and
            // clickable state, so the values saved above are restored right after.
            KeyListener filtered = emojiHelper.getKeyListener(currentListener);
            if (filtered != currentListener) {
                super.setKeyListener(filtered);
                setRawInputType(inputType);
                setFocusable(wasFocusable);
                setClickable(wasClickable);
                setLongClickable(wasLongClickable);
            }
        }
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        // The null checks cover calls made from the TextView constructor, which can reach these
        // overrides before the helper fields are assigned.
        if (backgroundHelper != null) {
            backgroundHelper.applyTint();
        }
        if (compoundDrawableHelper != null) {
            compoundDrawableHelper.applyCompoundDrawablesTints();
        }
    }

    public ColorStateList getSupportBackgroundTintList() {
        if (backgroundHelper != null) {
            return backgroundHelper.getTintList();
        }
        return null;
    }

    public PorterDuff.Mode getSupportBackgroundTintMode() {
        if (backgroundHelper != null) {
            return backgroundHelper.getTintMode();
        }
        return null;
    }

    public ColorStateList getSupportCompoundDrawablesTintList() {
        return compoundDrawableHelper.getCompoundDrawablesTintList();
    }

    public PorterDuff.Mode getSupportCompoundDrawablesTintMode() {
        return compoundDrawableHelper.getCompoundDrawablesTintMode();
    }

    @Override
    public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // ActionBarBase first updates the editor info for the base connection, then the emoji helper
        // wraps that connection and returns the one actually used.
        InputConnection baseConnection = super.onCreateInputConnection(outAttrs);
        ActionBarBase.updateEditorInfo(outAttrs, baseConnection, this);
        return emojiHelper.onCreateInputConnection(baseConnection, outAttrs);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        if (backgroundHelper != null) {
            backgroundHelper.onSetBackgroundDrawable();
        }
    }

    @Override
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        if (backgroundHelper != null) {
            backgroundHelper.onSetBackgroundResource(resId);
        }
    }

    @Override
    public final void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        if (compoundDrawableHelper != null) {
            compoundDrawableHelper.applyCompoundDrawablesTints();
        }
    }

    @Override
    public final void setCompoundDrawablesRelative(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesRelative(left, top, right, bottom);
        if (compoundDrawableHelper != null) {
            compoundDrawableHelper.applyCompoundDrawablesTints();
        }
    }

    @Override
    public void setDropDownBackgroundResource(int resId) {
        // Loads the drawable through FontResourceHelper.loadDrawable instead of the framework
        // resource lookup.
        setDropDownBackgroundDrawable(FontResourceHelper.loadDrawable(getContext(), resId));
    }

    public void setEmojiCompatEnabled(boolean enabled) {
        emojiHelper.setEnabled(enabled);
    }

    @Override
    public void setKeyListener(KeyListener keyListener) {
        // Wraps every listener set after construction through the emoji helper, the same way the
        // constructor does.
        super.setKeyListener(emojiHelper.getKeyListener(keyListener));
    }

    public void setSupportBackgroundTintList(ColorStateList tint) {
        if (backgroundHelper != null) {
            backgroundHelper.setTintList(tint);
        }
    }

    public void setSupportBackgroundTintMode(PorterDuff.Mode tintMode) {
        if (backgroundHelper != null) {
            backgroundHelper.setTintMode(tintMode);
        }
    }

    public void setSupportCompoundDrawablesTintList(ColorStateList tint) {
        // Each compound tint setter applies the tints at once, so the change shows without waiting
        // for a drawable state change.
        compoundDrawableHelper.setCompoundDrawablesTintList(tint);
        compoundDrawableHelper.applyCompoundDrawablesTints();
    }

    public void setSupportCompoundDrawablesTintMode(PorterDuff.Mode tintMode) {
        compoundDrawableHelper.setCompoundDrawablesTintMode(tintMode);
        compoundDrawableHelper.applyCompoundDrawablesTints();
    }

    @Override
    public final void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        if (compoundDrawableHelper != null) {
            // Passes the new appearance on so the compound drawable helper can update from it.
            compoundDrawableHelper.onSetTextAppearance(context, resId);
        }
    }
}
