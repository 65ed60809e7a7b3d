/*
 * A component made by a Factory.
 */
package unnamed;

public interface Component {
}
