/*
 * Steps of an activity recreation posted to the main thread. Kind 1 gives the LifecycleCallback
 * (first) the token being recreated (second); kind 2 unregisters the LifecycleCallback (second)
 * from the Application (first). The flag is kept as given; neither kind reads it.
 */
package unnamed;

import android.app.Application;

public final class RecreateTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;
    public final boolean flag;

    public RecreateTask(Object first, Object second, int kind, boolean flag) {
        this.first = first;
        this.second = second;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                ((LifecycleCallback) first).token = second;
                return;
            default:
                ((Application) first).unregisterActivityLifecycleCallbacks((LifecycleCallback) second);
        }
    }
}
