/*
 * Return code of a layout-1 ("smifalconsta") command, as the device puts it in the status byte of
 * a reply. codeMap turns the unsigned status byte into its constant; a code with no constant gives
 * null, which callers treat as a failure.
 */
package unnamed;

import java.util.HashMap;

public enum CmdRetCode implements ValueProvider {
    SMIPTC_CMDRET_SUCCESS(0);

    public final int code;
    public static final HashMap codeMap = ValueProvider.buildMap(CmdRetCode.class);

    CmdRetCode(int code) {
        this.code = code;
    }

    @Override
    public final Integer getValue() {
        return code;
    }
}
