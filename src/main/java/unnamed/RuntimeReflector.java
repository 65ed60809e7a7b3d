/*
 * Runtime reflection support; mode tells which kind is in use (0 none).
 */
package unnamed;

public final class RuntimeReflector {
    public static int mode;
}
