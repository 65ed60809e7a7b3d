/*
 * Where a firmware-log transfer stands: the writers set START on the first block, END on the last
 * one (which stops them) and CONTINUE on any other.
 */
package unnamed;

public enum FwLogState {
    SMIDC_FWLOG_START,
    SMIDC_FWLOG_CONTINUE,
    SMIDC_FWLOG_END
}
