/*
 * A callable (function or property) as seen by reflection.
 */
package unnamed;

public interface ReflectedCallable {
}
