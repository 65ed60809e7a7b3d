/*
 * Action bar backed by a Toolbar: shows the title, fills the toolbar's menu from the activity's
 * options menu and hands item clicks back to the activity.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarBar extends ActionBarBase {

    /**
     * Gives the window a placeholder options panel, so the menu lives in the toolbar only.
     */
    public final class MenuCallback {
        public View onCreatePanelView(int featureId) {
            return featureId == Window.FEATURE_OPTIONS_PANEL ? new View(toolbar.getContext()) : null;
        }
    }

    public final Toolbar toolbar;
    public final ActivityDelegate.WindowCallback windowCallback;
    public final MenuCallback menuCallback = new MenuCallback();

    private final Runnable populateMenu = new Runnable() {
        @Override
        public void run() {
            Menu menu = toolbar.getMenu();
            menu.clear();
            if (!windowCallback.onCreatePanelMenu(menu) || !windowCallback.onPreparePanel(menu)) {
                menu.clear();
            }
        }
    };

    public ToolbarBar(Toolbar toolbar, CharSequence title, final ActivityDelegate.WindowCallback windowCallback) {
        this.toolbar = toolbar;
        this.windowCallback = windowCallback;
        toolbar.setTitle(title);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return windowCallback.onMenuItemSelected(item);
            }
        });
    }

    public void invalidateOptionsMenu() {
        toolbar.removeCallbacks(populateMenu);
        toolbar.postOnAnimation(populateMenu);
    }

    @Override
    public void release() {
        toolbar.removeCallbacks(populateMenu);
    }
}
