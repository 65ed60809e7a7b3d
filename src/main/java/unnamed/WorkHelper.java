/*
 * A helper for a piece of work that is released once the work no longer needs it.
 */
package unnamed;

public final class WorkHelper {
    public volatile boolean released;

    public static void release(WorkHelper helper) {
        helper.released = true;
    }
}
