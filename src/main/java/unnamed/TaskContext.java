/*
 * The context a dispatched task runs in.
 */
package unnamed;

public interface TaskContext {
}
