/*
 * Insets controller for API 30 and later: sets the light-bar appearance through the window's
 * WindowInsetsController.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

public final class InsetsControllerApi30 extends CrashLogger {
    public final WindowInsetsController controller;
    public final InsetsViewHelper helper;
    public Window window;

    public InsetsControllerApi30(WindowInsetsController controller, InsetsViewHelper helper) {
        this.controller = controller;
        this.helper = helper;
    }

    @Override
    public void setLightStatusBars(boolean light) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        controller.setSystemBarsAppearance(light ? flag : 0, flag);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(light ? flag : 0, flag);
    }
}
