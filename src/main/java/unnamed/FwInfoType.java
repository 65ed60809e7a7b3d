/*
 * The version kinds a layout-1 QUERY_VERSION asks for and its reply names at byte 17. Firmware and
 * BL1 use the codes the layout-2 version query sends (1 and 5); the layout version's code is seen
 * nowhere, so it takes the next free one. codeMap finds the kind from a reply's code.
 */
package unnamed;

import java.util.HashMap;

public enum FwInfoType {
    SMIPTC_FirmwareVersion(1),
    SMIPTC_BL1Version(5),
    SMIPTC_LayoutVersion(6);

    public static final HashMap<Integer, FwInfoType> codeMap = new HashMap<>();

    static {
        for (FwInfoType type : values()) {
            codeMap.put(type.value, type);
        }
    }

    public final Integer value;

    FwInfoType(int value) {
        this.value = value;
    }
}
