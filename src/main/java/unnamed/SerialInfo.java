/*
 * The adapter's serial-number record: the 24-byte serial and 4-byte suffix it reports, and the two
 * reference serials (factory default and placeholder) that mark a serial still to be assigned.
 */
package unnamed;

public final class SerialInfo {
    public static Object factorySerial;
    public static Object placeholderSerial;
    public Object serial;
    public Object serialSuffix;
    public final int kind;

    public SerialInfo(int kind) {
        this.kind = kind;
    }
}
