/*
 * Firmware-log requests of the layout-1 protocol. sendFwLogCommand puts code in the third byte of
 * the command block; FwLogWriter asks for log 1 once log 0 is complete.
 */
package unnamed;

public enum FwLogCommand {
    SMIPTC_FWLOG_RUNNING_LOG_0(0),
    SMIPTC_FWLOG_RUNNING_LOG_1(1);

    public final Integer code;

    FwLogCommand(int code) {
        this.code = code;
    }
}
