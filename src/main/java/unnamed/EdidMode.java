/*
 * What an EDID block tells of a monitor: its name (from the 0xFC descriptor), a key naming the
 * model (manufacturer id and product code), a hash of the block, and the modes it lists. A monitor
 * without EDID gets the empty form, named "HDMI".
 */
package unnamed;

public final class EdidMode {
    public String monitorName = "HDMI";
    public String key = "";
    public int hash;
    public ModeInfo[] modeTable = new ModeInfo[0];
}
