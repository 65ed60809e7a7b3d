/*
 * Names every command, query, notification and bulk-transfer code in the protocol, each enum
 * constant carrying its numeric code. The codes fall into ranges by kind, and most ranges end in
 * an EXTENSION entry at their top value. At class initialization, ValueProvider.buildMap builds
 * codeMap from this enum, and fromByte turns a raw wire byte into its constant by looking it up
 * there. Values with no constant, such as 0x70, 0x55 or 0x03, give no match.
 */
package unnamed;

import java.util.HashMap;

public enum CommandCode implements ValueProvider {

    /**
     * Query codes take 0x60 to 0x88, with QUERY_EXTENSION at 0xAF.
     */
    QUERY_MONITOR_EDID(0x60),
    QUERY_VERSION(0x61),
    QUERY_BUFFER_ADDRESS(0x62),
    QUERY_BUFFER_SIZE(0x63),
    QUERY_SUPPORTED_MODE_LIST(0x64),
    QUERY_HARDWARE_CAPABILITIES(0x65),
    QUERY_SMI_DECODER_FORMAT(0x66),
    QUERY_SMI_DECODER_LIMITATION(0x67),
    QUERY_VIDEO_DECODER_FORMAT(0x68),
    QUERY_VIDEO_DECODE_CHANNEL_NUMBER(0x69),
    QUERY_VIDEO_DECODER_LIMITATION(0x6A),
    QUERY_JPEG_DECODER_LIMITATION(0x6B),
    QUERY_AUDIO_DECODER_CHANNEL(0x6C),
    QUERY_AUDIO_DECODER_FORMAT(0x6D),
    QUERY_SUPPROTED_DISPLAY_VIEW_NUMBER(0x6E),
    QUERY_DISPLAY_DEVICE_ATTCHED(0x6F),
    QUERY_ADAPTER_INFORMATION(0x71),
    QUERY_APPLICATION_TYPE(0x72),
    QUERY_TEST_FIRMWARE(0x73),
    QUERY_LICENSE(0x74),
    QUERY_LOST_PACKAGE(0x75),
    QUERY_MONITOR_EDID_FOR_ALL_TARGET(0x76),
    QUERY_WORK_MODE(0x77),
    QUERY_AUDIO_DEVICE_SETTING(0x78),
    QUERY_MONITOR_PNP_STATUS(0x79),
    QUERY_FIRMWARE_KEY(0x7A),
    QUERY_DISPLAYPORT_ID(0x7B),
    QUERY_IS_SUPPORTED_HWSYNC(0x7C),
    QUERY_CONFIG_FILE(0x7D),
    QUERY_USBKEY_STATUS(0x7E),
    QUERY_PORT_CAPS(0x7F),
    QUERY_DEVICE_CONFIG(0x80),
    QUERY_PORT_CONFIG(0x81),
    QUERY_FW_STATE(0x82),
    QUERY_FW_REAL_TIMING(0x83),
    QUERY_TIME_STAMP(0x84),
    QUERY_EXCETION_INFO(0x85),
    QUERY_IS_SUPPORTED_LEDSYNC(0x86),
    QUERY_SYNC_HARDWARE_STATE(0x87),
    QUERY_FW_LOG(0x88),
    QUERY_EXTENSION(0xAF),

    /**
     * Configuration codes run from 0xB0 up to the extension marker at 0xBF.
     */
    CONFIGURATION_APPLICATION_TYPE(0xB0),
    CONFIGURATION_ADAPTER_INFORMATION(0xB1),
    CONFIGURATION_EXTENSION(0xBF),

    /**
     * Control codes fill 0x30 to 0x5F; 0x55 has no constant.
     */
    CONTROL_SET_MODE(0x30),
    CONTROL_MONITOR_CONTROL(0x31),
    CONTROL_SET_DEVICE_POWER_STATUS(0x32),
    CONTROL_SET_VIDEO_XY(0x33),
    CONTROL_SET_VIDEO_WH(0x34),
    CONTROL_SET_VIDEO_RECT(0x35),
    CONTROL_VIDEO_CONTROL(0x36),
    CONTROL_CREATE_BUFFER(0x37),
    CONTROL_SET_OUTPUT_LOGICAL(0x38),
    CONTROL_SET_POINTER_SHAPE(0x39),
    CONTROL_SET_POINTER_POSITION(0x3A),
    CONTROL_LOGIN_REMOTE_ADAPTER(0x3B),
    CONTROL_LOGOUT_REMOTE_ADAPTER(0x3C),
    CONTROL_LICENSE_CERTIFICATION(0x3D),
    CONTROL_GRAPHIC_ON(0x3E),
    CONTROL_GRAPHIC_OFF(0x3F),
    CONTROL_OVERLAY_FOR_GRAPHIC_ON(0x40),
    CONTROL_OVERLAY_FOR_GRAPHIC_OFF(0x41),
    CONTROL_SAVE_NEW_POINTER_SHAPE(0x42),
    CONTROL_VIDEO_RENDER_ON(0x43),
    CONTROL_VIDEO_RENDER_OFF(0x44),
    CONTROL_ZERO_FRAME_INDEX(0x45),
    CONTROL_RESET_CLIENT(0x46),
    CONTROL_HEARTBEAT(0x47),
    CONTROL_ADD_MODE_TIMING(0x48),
    CONTROL_CHANGE_MODE_FOR_MPTOOL_TEST(0x49),
    CONTROL_PERFORMANCE_MODE(0x4A),
    CONTROL_CLEAR_SCREEN(0x4B),
    CONTROL_SET_LAYER(0x4C),
    CONTROL_DISPLAY_NEXT_FRAME(0x4D),
    CONTROL_FW_PATCH_SET(0x4E),
    CONTROL_CREATE_AUDIO_DEVICE(0x4F),
    CONTROL_REPORT_MONITOR_PNP(0x50),
    CONTROL_SET_HW_ENGINE(0x51),
    CONTROL_SET_FIRMWARE_KEY(0x52),
    CONTROL_SET_AUDIO_VOLUME_MAXIMUM(0x53),
    CONTROL_HARDWARE_SYNC(0x54),
    CONTROL_SET_CONFIG_FILE(0x56),
    CONTROL_SET_HARDWARE_SYNC_STATUS(0x57),
    CONTROL_FW_SET_AXIS(0x58),
    CONTROL_FW_SEND_LOG(0x59),
    CONTROL_SET_USB_SPEED(0x5A),
    CONTROL_SET_CONFIG(0x5B),
    CONTROL_AUDIO_VERSION_SET(0x5C),
    CONTROL_SET_FW_STATE(0x5D),
    CONTROL_SET_FRAMINDEX(0x5E),
    CONTROL_EXTENSION(0x5F),

    /**
     * Register I/O codes sit in the 0xC0 to 0xCF range.
     */
    REGISTER_IO_REGISTER_ACCESS(0xC0),
    REGISTER_IO_EXTENSION(0xCF),

    /**
     * Notification codes fill 0xE0 to 0xFF, so every one of them is negative as a signed Java
     * byte.
     */
    NOTIFICATION_USB_BUFFER_FULL(0xE0),
    NOTIFICATION_MONITOR_PNP(0xE1),
    NOTIFICATION_ERROR_RETURN(0xE2),
    NOTIFICATION_CURSOR_SHAPE_CPMPLETE(0xE3),
    NOTIFICATION_MONITOR_PNP_IN(0xE4),
    NOTIFICATION_MONITOR_PNP_OUT(0xE5),
    NOTIFICATION_ADAPTER_PNP_OUT(0xE6),
    NOTIFICATION_ADAPTER_EXIST(0xE7),
    NOTIFICATION_REMOTE_HOST_RESULT(0xE8),
    NOTIFICATION_FRAME_INDEX(0xE9),
    NOTIFICATION_VIDEO_START_TO_RENDER(0xEA),
    NOTIFICATION_FW_UPDATE_STATUS(0xEB),
    NOTIFICATION_CLIENT_HEARTBEAT(0xEC),
    NOTIFICATION_BL1_UPDATE_STATUS(0xED),
    NOTIFICATION_ADAPTER_AXIS(0xEE),
    NOTIFICATION_FW_LOG(0xEF),
    NOTIFICATION_HW_SYNC_ERROR(0xF0),
    NOTIFICATION_ON_SCREEN_FRAME_INDEX(0xF1),
    NOTIFICATION_TIME_STAMP_FEEDBACK(0xF2),
    NOTIFICATION_RUNNING_EXCEPTION_CODE(0xF3),
    NOTIFICATION_SET_TIME_STAMP_RESULT(0xF4),
    NOTIFICATION_TIMING_SYNC_RET(0xF5),
    NOTIFICATION_DEBUG_LOG(0xF6),
    NOTIFICATION_EXTENSION(0xFF),

    /**
     * Bulk-access codes start at zero and end at 0x2F; 0x03 is skipped.
     */
    BULK_ACCESS_TILED_RECTANGLE_DECODING_RENDER(0x00),
    BULK_ACCESS_VIDEO_STREAM_DECODING_RENDER(0x01),
    BULK_ACCESS_AUDIO_STREAM_DECODING_RENDER(0x02),
    BULK_ACCESS_IMAGE_STREAM_DECODING_RENDER(0x04),
    BULK_ACCESS_FRAME_BUFFER_ACCESS(0x05),
    BULK_ACCESS_FIRMWARE_UPDATE(0x06),
    BULK_ACCESS_SROM_ACCESS(0x07),
    BULK_ACCESS_BL1_UPDATE(0x08),
    BULK_ACCESS_IMAGE_STREAM_DECODING_AND_VSYNCTIMING(0x09),
    BULK_ACCESS_HOST_GET_FWLOG(0x0a),
    BULK_ACCESS_NOT_DROP(0x0b),
    BULK_ACCESS_EXTENSION(0x2F),

    STATISTICS_CLIENT_QUERY_RESULT(0xD0),
    STATISTICS_CLIENT_ENABLE(0xD1),
    STATISTICS_CLIENT_DISABLE(0xD2),
    /**
     * These CONTROL_ constants share the 0xD0 to 0xDF range with the statistics codes, so fromByte
     * decides their kind by value, not by name prefix.
     */
    CONTROL_TRANSMIT_DDC_VCP(0xD3),
    CONTROL_RECEIVE_DDC_VCP(0xD4),
    CONTROL_SET_LOGO_MODE(0xD5),
    CONTROL_SET_FRAME_BUFFE_SCHEME(0xD6),
    CONTROL_HEARTBEAT_EX(0xD7),
    STATISTICS_CLIENT_EXTENSION(0xDF);

    /**
     * Boxed so it can be returned from getValue as is.
     */
    public final Integer code;

    /**
     * Enum constants are created before this static field is initialized, so every constant exists
     * when the map is built.
     */
    public static final HashMap codeMap = ValueProvider.buildMap(CommandCode.class);

    CommandCode(int code) {
        this.code = code;
    }

    @Override
    public final Integer getValue() {
        return code;
    }

    /**
     * Returns null when no constant has the given code.
     */
    public static CommandCode fromByte(byte b) {

        // Java bytes are signed, so a wire byte 0xE2 arrives as -30; the unsigned conversion turns
        // it back into 226 (0xE2), which finds NOTIFICATION_ERROR_RETURN, while looking up -30
        // would find nothing.
        int i = Byte.toUnsignedInt(b);
        return (CommandCode) codeMap.get(i);

    }
}
