/*
 * Creates a Component from its parameters.
 */
package unnamed;

public interface Factory {
    Component create(ComponentParams params);
}
