/*
 * Gets a property's value or delegate from an instance and exposes its PropertyGetter.
 */
package unnamed;

public interface PropertyAccessor extends ReadableProperty, Delegating {
    Object get(Object instance);

    Object getDelegate(Object instance);

    PropertyGetter getGetter();
}
