/*
 * Result of an adapter call. code is the error byte the device puts at offset 32 of a failed
 * reply; valueMap turns that byte back into the constant.
 */
package unnamed;

import java.util.HashMap;

public enum ResultCode implements ValueProvider {
    SMIDC_NO_ERROR(0),
    SMIDC_ERROR(1),
    SMIDC_ERROR_UNSUPPORTED(2),
    SMIDC_PARAMETER_ERROR(3),
    SMIDC_MALLOC_RESOURCE_ERROR(4),
    SMIDC_SEND_BUFFER_ERROR(5),
    SMIDC_WAIT_RESPONSE_TIMEOUT(6),
    SMIDC_GET_FIRMWARE_VERSION_ERROR(7),
    SMIDC_SET_DEVICE_POWER_ON_ERROR(8),
    SMIDC_CONTROL_LAYER_ERROR(9),
    SMIDC_SET_MODE_ERROR(10),
    SMIDC_SET_LAYER_ERROR(11),
    SMIDC_CONTORL_HEARBEAT_ERROR(12),
    SMIDC_CREATE_DISPLAY_DEVICE_ERROR(13),
    SMIDC_BIND_DISPLAY_DEVICE_2_OT_ERROR(14),
    SMIDC_UNBIND_DISPLAY_DEVICE_2_OT_ERROR(15),
    SMIDC_BIND_SOURCE_2_DISPLAY_DEVICE_ERROR(16),
    SMIDC_GET_MONITOR_EDID_ERROR(17),
    SMIDC_GET_NO_EDID(18),
    SMIDC_GET_SUPPROTED_MODE_LIST_ERROR(19),
    SMIDC_GET_SERAIL_NUMBER_ERROR(20),
    SMIDC_MONITOR_TURN_ON_ERROR(21),
    SMIDC_MONITOR_TURN_OFF_ERROR(22),
    SMIDC_FRAME_STREAM_DECODING_RENDER_ERROR(23),
    SMIDC_CLEAR_SCREEN_ERROR(24),
    SMIDC_GET_HARDWARE_CAPS_ERROR(25),
    SMIDC_GET_FWLOG_ERROR(26);

    public final int code;
    public static final HashMap valueMap = ValueProvider.buildMap(ResultCode.class);

    ResultCode(int code) {
        this.code = code;
    }

    @Override
    public final Integer getValue() {
        return code;
    }
}
