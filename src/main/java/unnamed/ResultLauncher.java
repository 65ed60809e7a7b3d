/*
 * Launcher returned by BaseActivity.registerForResult.
 */
package unnamed;

import androidx.activity.result.ActivityResultLauncher;

/**
 * Forwards launch calls to the AndroidX launcher it wraps.
 */
public final class ResultLauncher {
    public final ActivityResultLauncher<Object> launcher;

    public ResultLauncher(ActivityResultLauncher<Object> launcher) {
        this.launcher = launcher;
    }

    /**
     * The answer arrives at the callback registered with the launcher, not here.
     */
    public void launch(Object input) {
        launcher.launch(input);
    }
}
