/*
 * Edge-to-edge styler for API 29 and later: the bars of "auto" styles are transparent, the system
 * keeps the navigation bar readable (contrast enforced) but not the status bar, and the bar icons
 * follow the dark flags.
 */
package unnamed;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

public final class Api29SystemBarStyler implements SystemBarStyleApplier {
    @Override
    public void apply(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window, View view, boolean darkStatusBar, boolean darkNavigationBar) {
        ZipHelper.setFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(true);
        InsetsViewHelper compat = new InsetsViewHelper(view, 2);
        CrashLogger insetsController;
        if (Build.VERSION.SDK_INT >= 30) {
            InsetsControllerApi30 controller = new InsetsControllerApi30(window.getInsetsController(), compat);
            controller.window = window;
            insetsController = controller;
        } else {
            insetsController = new InsetsControllerLegacy(window, compat);
        }
        insetsController.setLightStatusBars(!darkStatusBar);
        insetsController.setLightNavigationBars(!darkNavigationBar);
    }
}
