/*
 * State of a job that is not finished: whether it is active, and the chain of nodes to fall back
 * to (null if none).
 */
package unnamed;

public interface OpenState {
    boolean isActive();

    NodeChain getFallback();
}
