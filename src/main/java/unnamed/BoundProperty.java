/*
 * A property with no parameters, bound to its receiver.
 */
package unnamed;

public interface BoundProperty extends ReflectedCallable {
}
