/*
 * A callback kept by a CallbackHolder.
 */
package unnamed;

public interface Callback2 {
}
