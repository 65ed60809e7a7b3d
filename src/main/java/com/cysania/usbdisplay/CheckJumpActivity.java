/*
 * On creation, posts an ActionRunnable with code 3 to the main thread's queue, so that work runs
 * after onCreate returns rather than inside it.
 */
package com.cysania.usbdisplay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import unnamed.ActionRunnable;

public class CheckJumpActivity extends Activity {
    public static final int INITIAL_STATE = 0x00;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler(Looper.getMainLooper()).post(new ActionRunnable(3, this));
    }
}
