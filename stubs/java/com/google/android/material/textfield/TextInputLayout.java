/*
 * Stand-in for Material's TextInputLayout, with only the field ActionRunnable kind
 * 21 uses: editText, the layout's EditText.
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {
    public EditText editText;

    public TextInputLayout(Context context) {
        super(context);
    }
}
