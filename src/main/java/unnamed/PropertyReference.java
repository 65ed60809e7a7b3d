/*
 * Reference to a property bound to a receiver: the receiver, the class declaring the property,
 * its name and signature, and flags. computeReflected gives the reflected property and invoke
 * reads its value.
 */
package unnamed;

public abstract class PropertyReference {
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;
    public final int flags;

    public PropertyReference(Object receiver, Class owner, String name, String signature, int flags) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
    }

    public abstract ReflectedCallable computeReflected();

    public abstract Object invoke();
}
