/*
 * Stand-in for WorkManager's TimeLimiter (2.9, not served), with only the lambda
 * that DispatchRunnable kind 5 calls: stopTimedOut stops the run of a token whose time ran out, through the
 * limiter's launcher.
 */
package androidx.work.impl.background.greedy;

import androidx.work.impl.StartStopToken;

import java.util.function.Consumer;

public class TimeLimiter {
    public final Consumer<StartStopToken> launcher;

    public TimeLimiter(Consumer<StartStopToken> launcher) {
        this.launcher = launcher;
    }

    public static void stopTimedOut(TimeLimiter limiter, StartStopToken token) {
        limiter.launcher.accept(token);
    }
}
