/*
 * The getter of a property.
 */
package unnamed;

public interface PropertyGetter {
}
