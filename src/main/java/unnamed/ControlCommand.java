/*
 * Type ids of the query data class (the low byte of the command word). A reply carries the type
 * of the query it answers.
 */
package unnamed;

import java.util.HashMap;

public enum ControlCommand implements ValueProvider {
    SMIDC_QUERY_MONITOR_EDID(0),
    SMIDC_QUERY_VERSION(1),
    SMIDC_QUERY_SUPPORTED_MODE_LIST(4),
    SMIDC_QUERY_HARDWARE_CAPABILITIES(5),
    SMIDC_QUERY_BOARD_TYPE(17),
    SMIDC_QUERY_SERIAL_NUM(47),
    SMIDC_QUERY_FW_LOG(48),
    SMIDC_QUERY_IS_SUPPORT_VPU(50);

    public final int value;
    public static final HashMap valueMap = ValueProvider.buildMap(ControlCommand.class);

    ControlCommand(int value) {
        this.value = value;
    }

    @Override
    public final Integer getValue() {
        return value;
    }
}
