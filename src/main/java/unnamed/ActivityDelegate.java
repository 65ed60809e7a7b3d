/*
 * Compat delegate of a BaseActivity (the app's AppCompatDelegate): holds the action bar, the menu
 * inflater and the window callback through which a ToolbarBar builds the options menu and routes
 * its item clicks to the activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.view.SupportMenuInflater;

public final class ActivityDelegate {

    /**
     * Passes options-panel calls to the activity; while a toolbar is the action bar,
     * actionBarCallback supplies the options panel so the window shows none of its own.
     */
    public static final class WindowCallback {
        public final Activity activity;
        public ToolbarBar.MenuCallback actionBarCallback;

        public WindowCallback(Activity activity) {
            this.activity = activity;
        }

        public View onCreatePanelView(int featureId) {
            return actionBarCallback != null ? actionBarCallback.onCreatePanelView(featureId) : null;
        }

        public boolean onCreatePanelMenu(Menu menu) {
            return activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        }

        public boolean onPreparePanel(Menu menu) {
            return activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        }

        public boolean onMenuItemSelected(MenuItem item) {
            return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
    }

    public final Object host;
    public final WindowCallback windowCallback;
    public ActionBarBase actionBar;
    public MenuInflater menuInflater;
    public CharSequence title;
    private boolean subDecorInstalled;

    public ActivityDelegate(Activity host) {
        this.host = host;
        this.windowCallback = new WindowCallback(host);
    }

    /**
     * On first use, reads whether the theme asks for a window-decor action bar and, if so, records
     * one.
     */
    public void ensureSubDecor() {
        if (subDecorInstalled) {
            return;
        }
        subDecorInstalled = true;
        TypedArray a = ((Context) host).obtainStyledAttributes(androidx.appcompat.R.styleable.AppCompatTheme);
        boolean decorBar = a.getBoolean(androidx.appcompat.R.styleable.AppCompatTheme_windowActionBar, false);
        a.recycle();
        if (decorBar && actionBar == null) {
            actionBar = new DecorActionBar();
        }
    }

    public MenuInflater getMenuInflater() {
        if (menuInflater == null) {
            Context context = actionBar instanceof ToolbarBar ? ((ToolbarBar) actionBar).toolbar.getContext() : (Context) host;
            menuInflater = new SupportMenuInflater(context);
        }
        return menuInflater;
    }

    public void invalidateOptionsMenu() {
        if (actionBar instanceof ToolbarBar) {
            ((ToolbarBar) actionBar).invalidateOptionsMenu();
        } else {
            ((Activity) host).invalidateOptionsMenu();
        }
    }
}
