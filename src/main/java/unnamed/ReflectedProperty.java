/*
 * Reflected property bound to a receiver. Invoking it returns the receiver's simple class name, so
 * a String receiver gives "String". computeReflected touches the registry instance, then returns
 * this object itself.
 */
package unnamed;

public final class ReflectedProperty extends PropertyReference implements BoundProperty {

    @Override
    public final ReflectedCallable computeReflected() {
        ReflectionRegistry.instance.getClass();
        return this;
    }

    @Override
    public final Object invoke() {
        return receiver.getClass().getSimpleName();
    }

    public ReflectedProperty(Object receiver,
                             Class owner,
                             String name,
                             String signature,
                             int flags) {

        super(receiver, owner, name, signature, flags);
    }
}
