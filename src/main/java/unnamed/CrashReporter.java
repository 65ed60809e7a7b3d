/*
 * Two roles under one name: kind 11 is the insets listener that pads a view by the system-bar
 * insets (edge-to-edge screens), and the static members report failures.
 */
package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

public final class CrashReporter implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public CrashReporter(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        } else {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        return insets;
    }

    public static void report(Throwable t) {
        Log.e("CrashReporter", "caught", t);
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * Logs a report with the caller's stack (ActionRunnable kind 1: an end listener is present).
     */
    public static void report() {
        report(new Throwable());
    }

    public static void reportIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void reportIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
