/*
 * Something that may be backed by a delegate.
 */
package unnamed;

public interface Delegating {
}
