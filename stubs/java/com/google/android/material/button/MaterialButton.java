/*
 * Stand-in for Material's MaterialButton, with only the lambda that ActionRunnable
 * kind 16 posts: refreshState redraws the button with its current state.
 */
package com.google.android.material.button;

import android.content.Context;
import android.widget.Button;

public class MaterialButton extends Button {
    public MaterialButton(Context context) {
        super(context);
    }

    public static void refreshState(MaterialButton button) {
        button.refreshDrawableState();
        button.invalidate();
    }
}
