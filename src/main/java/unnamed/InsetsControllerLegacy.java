/*
 * Insets controller before API 30: sets the light-bar flags on the decor view's system UI
 * visibility.
 */
package unnamed;

import android.view.View;
import android.view.Window;

public final class InsetsControllerLegacy extends CrashLogger {
    public final Window window;
    public final InsetsViewHelper helper;

    public InsetsControllerLegacy(Window window, InsetsViewHelper helper) {
        this.window = window;
        this.helper = helper;
    }

    private void setFlag(int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }

    @Override
    public void setLightStatusBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }
}
