/*
 * Colors the status and navigation bars and sets their icon appearance. Each flag picks the
 * darkColor or lightColor of its BarStyle, and the insets controller then gets the inverse flag
 * as its light-bars setting.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;

public final class SystemBarStyler implements SystemBarStyleApplier {
   @Override
   public void apply(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window, View view, final boolean darkStatusBar, final boolean darkNavigationBar) {
      ZipHelper.setFitsSystemWindows(window, false);
      window.setStatusBarColor(darkStatusBar ? statusBarStyle.darkColor : statusBarStyle.lightColor);
      window.setNavigationBarColor(darkNavigationBar ? navigationBarStyle.darkColor : navigationBarStyle.lightColor);
      // Android 11 (API 30) and later use the window's own insets controller. Older versions fall
      // back to a window-based legacy controller. Both are driven through the same two calls
      // below.
      InsetsViewHelper compat = new InsetsViewHelper(view, 2);
      CrashLogger insetsController;
      if (Build.VERSION.SDK_INT >= 30) {
         InsetsControllerApi30 controller = new InsetsControllerApi30(window.getInsetsController(), compat);
         controller.window = window;
         insetsController = controller;
      } else {
         insetsController = new InsetsControllerLegacy(window, compat);
      }

      // A dark bar gets light-bars turned off, so its icons contrast with the dark color.
      insetsController.setLightStatusBars(!darkStatusBar);
      insetsController.setLightNavigationBars(!darkNavigationBar);
   }
}
