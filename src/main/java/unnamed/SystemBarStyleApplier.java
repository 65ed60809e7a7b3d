/*
 * Applies status- and navigation-bar styles to a window for edge-to-edge display.
 */
package unnamed;

import android.view.View;
import android.view.Window;

public interface SystemBarStyleApplier {
    void apply(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window, View view, boolean darkStatusBar, boolean darkNavigationBar);
}
