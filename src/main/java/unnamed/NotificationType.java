/*
 * Enumerates twenty notification codes, each paired with its integer value. When the class
 * initializes, it builds a lookup map through ValueProvider.buildMap.
 */
package unnamed;

import java.util.HashMap;

public enum NotificationType implements ValueProvider {
    SMIDC_NOTIFICATION_USB_BUFFER_FULL(0),
    SMIDC_NOTIFICATION_MONITOR_PNP(1),
    SMIDC_NOTIFICATION_ERROR_RETURN(2),
    SMIDC_NOTIFICATION_CURSOR_SHAPE_CPMPLETE(3),
    SMIDC_NOTIFICATION_MONITOR_PNP_IN(4),
    SMIDC_NOTIFICATION_MONITOR_PNP_OUT(5),
    SMIDC_NOTIFICATION_ADAPTER_PNP_OUT(6),
    SMIDC_NOTIFICATION_ADAPTER_EXIST(7),
    SMIDC_NOTIFICATION_REMOTE_HOST_RESULT(8),
    SMIDC_NOTIFICATION_DECODE_DONE_FRAME_INDEX(9),
    SMIDC_NOTIFICATION_VIDEO_START_TO_RENDER(10),
    SMIDC_NOTIFICATION_FW_UPDATE_STATUS(11),
    SMIDC_NOTIFICATION_CLIENT_HEARTBEAT(12),
    SMIDC_NOTIFICATION_BL1_UPDATE_STATUS(13),
    SMIDC_NOTIFICATION_ADAPTER_AXIS(14),
    SMIDC_NOTIFICATION_FW_LOG(15),
    SMIDC_NOTIFICATION_HW_SYNC_ERROR(16),
    SMIDC_NOTIFICATION_ON_SCREEN_FRAME_INDEX(17),
    SMIDC_NOTIFICATION_TIME_STAMP_FEEDBACK(18),
    SMIDC_NOTIFICATION_RUNNING_EXCEPTION_CODE(19);
    
    /**
     * Static fields initialize after all enum constants are created, so buildMap can reach
     * all twenty constants.
     */
    public static final HashMap codesByValue = ValueProvider.buildMap(NotificationType.class);
    /**
     * Values follow declaration order from 0, so each constant's value equals its ordinal.
     */
    public final int value;

    NotificationType(int value) {
        this.value = value;
    }

    @Override // unnamed.ValueProvider
    public final Integer getValue() {
        return this.value;
    }
}
