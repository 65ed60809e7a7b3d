/*
 * A property read through its accessor.
 */
package unnamed;

public interface ReadableProperty {
}
