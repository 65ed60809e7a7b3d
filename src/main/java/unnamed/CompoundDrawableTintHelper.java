/*
 * Tints a TextView's compound drawables with a color state list and blend mode read from its
 * attributes (drawableTint, drawableTintMode) or set later. A new text appearance may bring its
 * own text colors, so the tint is applied again after one is set.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cysania.usbdisplay.SM77X.R;

/**
 * Keeps a tint list and blend mode for a TextView's compound drawables, set from styled attributes
 * by loadFromAttributes or later by the setters, and pushes them onto the drawables in
 * applyCompoundDrawablesTints. The setters only store a value; nothing is repainted until apply
 * runs, which onSetTextAppearance triggers. When both fields are null no tint was ever set, and
 * apply returns without touching any drawable.
 */
public final class CompoundDrawableTintHelper {
    public final TextView view;
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;

    public CompoundDrawableTintHelper(TextView view) {
        this.view = view;
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray array = view.getContext().obtainStyledAttributes(attrs, R.styleable.AppCompatTextView, defStyleAttr, 0);
        try {
            if (array.hasValue(R.styleable.AppCompatTextView_drawableTint)) {
                tintList = array.getColorStateList(R.styleable.AppCompatTextView_drawableTint);
            }
            // The attribute's values (3 src_over ... 16 add) are the PorterDuff.Mode ordinals.
            if (array.hasValue(R.styleable.AppCompatTextView_drawableTintMode)) {
                tintMode = PorterDuff.Mode.values()[array.getInt(R.styleable.AppCompatTextView_drawableTintMode, 0)];
            }
        } finally {
            // Recycled in finally so the typed array goes back to its pool even when a read
            // throws.
            array.recycle();
        }
    }

    public void applyCompoundDrawablesTints() {
        if (tintList == null && tintMode == null) {
            return;
        }
        // Both the absolute set (left, top, right, bottom) and the relative set (start, top, end,
        // bottom) are tinted, because a drawable may have been placed through either API.
        applyTint(view.getCompoundDrawables());
        applyTint(view.getCompoundDrawablesRelative());
    }

    private void applyTint(Drawable[] drawables) {
        for (Drawable drawable : drawables) {
            if (drawable == null) {
                continue;
            }
            if (tintList != null) {
                drawable.setTintList(tintList);
            }
            if (tintMode != null) {
                drawable.setTintMode(tintMode);
            }
            // After the tint changes, a stateful drawable gets the view's current state, so the
            // colour for pressed or disabled is picked now rather than at the next state change.
            if (drawable.isStateful()) {
                drawable.setState(view.getDrawableState());
            }
        }
    }

    public ColorStateList getCompoundDrawablesTintList() {
        return tintList;
    }

    public PorterDuff.Mode getCompoundDrawablesTintMode() {
        return tintMode;
    }

    public void setCompoundDrawablesTintList(ColorStateList tint) {
        tintList = tint;
    }

    public void setCompoundDrawablesTintMode(PorterDuff.Mode mode) {
        tintMode = mode;
    }

    public void onSetTextAppearance(Context context, int resId) {
        applyCompoundDrawablesTints();
    }
}
