/*
 * Runs a submitted action on the next draw of the owner's window, then removes itself from the
 * view tree once done or timed out. register attaches it as a draw listener, execute stores the
 * action and forces a redraw, and onDraw runs the action. When the owner's SyncLock reports done,
 * or ten seconds pass with no action, it posts itself so that run unregisters the listener after
 * the current draw.
 */
package unnamed;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

public final class DrawListenerExecutor implements ViewTreeObserver.OnDrawListener, Runnable, Executor {
    public final WindowHost owner;
    public final long deadline;
    public Runnable pendingAction;
    public boolean drawPending;

    public DrawListenerExecutor(WindowHost owner) {
        this.owner = owner;
        // Fixed at construction as ten seconds ahead in uptime milliseconds.
        this.deadline = SystemClock.uptimeMillis() + 10000;
        this.drawPending = false;
    }

    public final void register(View view) {
        if (this.drawPending) {
            return;
        }
        this.drawPending = true;
        view.getViewTreeObserver().addOnDrawListener(this);
    }

    @Override
    public final void execute(Runnable runnable) {
        this.pendingAction = runnable;
        View decorView = this.owner.getWindow().getDecorView();
        // When not yet registered, an ActionRunnable built with this executor is posted to the
        // next animation frame.
        if (!this.drawPending) {
            decorView.postOnAnimation(new ActionRunnable(6, this));
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            decorView.invalidate();
        } else {
            decorView.postInvalidate();
        }
    }

    @Override // android.view.ViewTreeObserver.OnDrawListener
    public final void onDraw() {
        Runnable runnable = this.pendingAction;
        if (runnable != null) {
            runnable.run();
            // The action is cleared after running, so each execute runs its action once.
            this.pendingAction = null;
            WindowHost windowHost = this.owner;
            SyncLock syncLock = windowHost.syncLock;
            boolean done;
            // done is read while holding the SyncLock's lock.
            synchronized (syncLock.lock) {
                done = syncLock.done;
            }
            if (done) {
                this.drawPending = false;
                windowHost.getWindow().getDecorView().post(this);
                return;
            }
            return;
        }
        if (SystemClock.uptimeMillis() > this.deadline) {
            this.drawPending = false;
            this.owner.getWindow().getDecorView().post(this);
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
