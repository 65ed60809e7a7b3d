/*
 * An activity whose window runs actions on the next draw (DrawListenerExecutor), with the lock
 * holding whether it has reported being fully drawn.
 */
package unnamed;

import android.app.Activity;

public class WindowHost extends Activity {
    public final SyncLock syncLock = new SyncLock();
}
