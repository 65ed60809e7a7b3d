/*
 * Whether the owner has reported being fully drawn, read and written under lock.
 */
package unnamed;

public final class SyncLock {
    public final Object lock = new Object();
    public boolean done;
}
