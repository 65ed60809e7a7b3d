/*
 * Immutable OpenState holding only an active flag; it reports no fallback chain and prints as
 * Empty{Active} or Empty{New}.
 */
package unnamed;

public final class EmptyStatus implements OpenState {
    public final boolean active;

    public EmptyStatus(boolean active) {
        this.active = active;
    }

    @Override
    public final boolean isActive() {
        return active;
    }

    @Override
    public final NodeChain getFallback() {
        return null;
    }

    @Override
    public final String toString() {
        return "Empty{" + (this.active ? "Active" : "New") + '}';
    }
}
