/*
 * A box holding one value, which can be read and replaced.
 */
package unnamed;

public final class Holder {
    public Object primary;

    public Holder(Object primary) {
        this.primary = primary;
    }
}
