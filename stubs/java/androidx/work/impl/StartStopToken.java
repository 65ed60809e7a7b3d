/*
 * Stand-in for WorkManager's StartStopToken: the token of one started run of a work spec.
 */
package androidx.work.impl;

public final class StartStopToken {
    public final String workSpecId;

    public StartStopToken(String workSpecId) {
        this.workSpecId = workSpecId;
    }
}
