/*
 * Splits a SMIC command word (flag << 15 | class << 8 | type): dataClassOf gives the class, with the
 * response flag of bit 15 masked off so a reply that echoes the flag maps to the same class.
 */
package unnamed;

public final class CommandIds {

    public static Integer dataClassOf(int command) {
        return (command >> 8) & 0x7F;
    }
}
