/*
 * Activity base of EntryActivity, MainActivity and MediaProjectionActivity (the app's
 * AppCompatActivity): a FragmentActivity whose fragmentController exposes the fragment host and
 * its manager, with a compat delegate that lets a Toolbar serve as the action bar, and
 * registerForResult for activity results (callable from a constructor).
 */
package unnamed;

import android.view.MenuInflater;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

    /**
     * Holds the fragment host, the way FragmentActivity's own controller does.
     */
    public static final class FragmentController {
        public final ActivityFragmentHost host;

        public FragmentController(ActivityFragmentHost host) {
            this.host = host;
        }
    }

    public final FragmentController fragmentController =
            new FragmentController(new ActivityFragmentHost(new HostFragmentManager(getSupportFragmentManager())));

    private final ActivityDelegate compatDelegate = new ActivityDelegate(this);

    public ActivityDelegate getCompatDelegate() {
        return compatDelegate;
    }

    /**
     * registerForActivityResult with the callback first; the launcher is usable once the activity
     * is created.
     */
    public final ResultLauncher registerForResult(ActivityResultCallback callback, ResultContract contract) {
        return new ResultLauncher(registerForActivityResult(contract, callback));
    }

    @Override
    public MenuInflater getMenuInflater() {
        return compatDelegate.getMenuInflater();
    }

    @Override
    public View onCreatePanelView(int featureId) {
        View view = compatDelegate.windowCallback.onCreatePanelView(featureId);
        return view != null ? view : super.onCreatePanelView(featureId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (compatDelegate.actionBar != null) {
            compatDelegate.actionBar.release();
        }
    }
}
