/*
 * The context passed along with a dispatched block; a Dispatcher is one.
 */
package unnamed;

public interface DispatchContext {
}
