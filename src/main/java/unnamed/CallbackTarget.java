/*
 * What a CallbackHolder holds and calls back to.
 */
package unnamed;

public interface CallbackTarget {
}
