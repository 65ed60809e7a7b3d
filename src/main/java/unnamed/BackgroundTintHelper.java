/*
 * Tints a view's background with a color state list and blend mode read from its attributes
 * (backgroundTint, backgroundTintMode) or set later; the tint is applied again whenever the
 * background or its state changes.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cysania.usbdisplay.SM77X.R;

/**
 * loadFromAttributes reads the tint and mode once and applies them; each setter stores its value
 * and applies again, and the two background hooks apply again to whatever drawable the view now
 * holds. applyTint works on the mutated background, so the tint does not reach other drawables
 * loaded from the same resource. The owning view must call a hook after changing its background,
 * or the new drawable stays untinted.
 */
public final class BackgroundTintHelper {
    public final View view;
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;

    public BackgroundTintHelper(View view) {
        this.view = view;
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray array = view.getContext().obtainStyledAttributes(attrs, R.styleable.ViewBackgroundHelper, defStyleAttr, 0);
        try {
            if (array.hasValue(R.styleable.ViewBackgroundHelper_backgroundTint)) {
                tintList = array.getColorStateList(R.styleable.ViewBackgroundHelper_backgroundTint);
            }
            // The attribute's values (3 src_over ... 16 add) are the PorterDuff.Mode ordinals.
            if (array.hasValue(R.styleable.ViewBackgroundHelper_backgroundTintMode)) {
                tintMode = PorterDuff.Mode.values()[array.getInt(R.styleable.ViewBackgroundHelper_backgroundTintMode, 0)];
            }
        } finally {
            // Recycling in finally returns the TypedArray even when a read throws.
            array.recycle();
        }
        // Applying now tints a background that was already set during inflation.
        applyTint();
    }

    public void applyTint() {
        Drawable background = view.getBackground();
        // Without a background, or with neither value set, nothing is changed, so a default
        // background keeps its own tint.
        if (background == null || (tintList == null && tintMode == null)) {
            return;
        }
        background = background.mutate();
        if (tintList != null) {
            background.setTintList(tintList);
        }
        if (tintMode != null) {
            background.setTintMode(tintMode);
        }
        // The view's current drawable state makes a stateful tint list pick the color for that
        // state (for example, pressed) instead of its default.
        if (background.isStateful()) {
            background.setState(view.getDrawableState());
        }
    }

    public ColorStateList getTintList() {
        return tintList;
    }

    public PorterDuff.Mode getTintMode() {
        return tintMode;
    }

    public void setTintList(ColorStateList tint) {
        tintList = tint;
        applyTint();
    }

    public void setTintMode(PorterDuff.Mode mode) {
        tintMode = mode;
        applyTint();
    }

    public void onSetBackgroundDrawable() {
        applyTint();
    }

    /**
     * resId is not read; the view has already set the drawable that applyTint fetches.
     */
    public void onSetBackgroundResource(int resId) {
        applyTint();
    }
}
