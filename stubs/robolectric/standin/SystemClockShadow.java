/*
 * Stand-in for the phone's clock under Robolectric: SystemClock.sleep sleeps for real, as on a
 * phone, so the app's timed loops (the adapter's heartbeat every second, the encoder's waits) keep
 * their pace on their threads instead of spinning. Robolectric's paused clock stays the app's time:
 * a sleep on the main thread also moves it on, as Robolectric's own sleep does.
 */
package standin;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class SystemClockShadow extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (Looper.getMainLooper() != null && Looper.getMainLooper().isCurrentThread())
            ShadowPausedSystemClock.sleep(millis);
    }

    @Resetter
    public static synchronized void reset() {
        ShadowPausedSystemClock.reset();
    }
}
