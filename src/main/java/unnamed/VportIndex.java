/*
 * The adapter's virtual ports. index is the slot in PortMap.ports; VPORT_INDEX_MAX (the slot count)
 * and VPORT_INDEX_INV (the empty-slot marker) name no port.
 */
package unnamed;

public enum VportIndex {
    VPORT_INDEX_0(0),
    VPORT_INDEX_1(1),
    VPORT_INDEX_2(2),
    VPORT_INDEX_3(3),
    VPORT_INDEX_4(4),
    VPORT_INDEX_5(5),
    VPORT_INDEX_6(6),
    VPORT_INDEX_7(7),
    VPORT_INDEX_8(8),
    VPORT_INDEX_MAX(9),
    VPORT_INDEX_INV(238);

    public final int index;

    VportIndex(int index) {
        this.index = index;
    }
}
