/*
 * The shared registry that reflected callables are resolved through.
 */
package unnamed;

public final class ReflectionRegistry {
    public static final ReflectionRegistry instance = new ReflectionRegistry();
}
