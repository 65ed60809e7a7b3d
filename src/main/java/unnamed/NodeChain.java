/*
 * A chain of handler nodes, in the order they were added.
 */
package unnamed;

import java.util.ArrayList;

public final class NodeChain extends ArrayList {
}
