/*
 * The adapter's virtual port table: nine slots, each holding the target id of the monitor on that
 * port or 238 (0xEE) when the port is empty. Two tables are equal when every slot matches.
 */
package unnamed;

import java.util.Arrays;

public final class PortMap {
    public final Integer[] ports = new Integer[9];

    public PortMap() {
        Arrays.fill(ports, VportIndex.VPORT_INDEX_INV.index);
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof PortMap && Arrays.equals(ports, ((PortMap) other).ports);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(ports);
    }
}
