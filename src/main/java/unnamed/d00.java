/*
 * Reference to a property bound to a receiver: the receiver, the class declaring the property,
 * its name and signature, and flags. computeReflected gives the reflected property and invoke
 * reads its value.
 */
package unnamed;

public abstract class d00 {
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;
    public final int flags;

    public d00(Object receiver, Class owner, String name, String signature, int flags) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
    }

    public abstract ReflectedCallable computeReflected();

    public abstract Object invoke();
}
