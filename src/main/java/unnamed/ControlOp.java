/*
 * Type ids of the control data class (the low byte of the command word).
 */
package unnamed;

import java.util.HashMap;

/**
 * Each constant carries its wire type id; the ids have gaps (2 then 21), so lookups by id go
 * through valueMap, built by ValueProvider.buildMap from this class, not through the ordinal.
 */
public enum ControlOp implements ValueProvider {
    SMIDC_CONTROL_SET_MODE(0),
    SMIDC_CONTROL_MONITOR_CONTROL(1),
    SMIDC_CONTROL_SET_DEVICE_POWER_STATUS(2),
    SMIDC_CONTROL_HEARTBEAT(21),
    SMIDC_CONTROL_CLEAR_SCREEN(25),
    SMIDC_CONTROL_CONTROL_LAYER(26),
    SMIDC_CONTROL_SET_LAYER(27),
    SMIDC_CONTROL_SET_SERIAL_NUM(46),
    SMIDC_CONTROL_CREATE_DISPLAY_DEVICE(51),
    SMIDC_CONTROL_BIND_DISPLAY_DEVICE_2_OT(58),
    SMIDC_CONTROL_UNBIND_DISPLAY_DEVICE_2_OT(59),
    SMIDC_CONTROL_BIND_SOURCE_2_DISPLAY_DEVICE(60),
    SMIDC_CONTROL_SET_VPORT_ATTACH_STATE(69);

    public final int value;
    /**
     * Initialised after the enum constants exist, so buildMap can see every constant's getValue.
     */
    public static final HashMap valueMap = ValueProvider.buildMap(ControlOp.class);

    ControlOp(int value) {
        this.value = value;
    }

    @Override
    public final Integer getValue() {
        return value;
    }
}
