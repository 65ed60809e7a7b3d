/*
 * Exposes shared default ConfigSet and PolicySet instances, reading RuntimeReflector.mode during
 * static initialization before it assigns the policy.
 */
package unnamed;

public abstract class Defaults {
    public static final ConfigSet defaultConfig = ConfigSet.INSTANCE;
    public static final PolicySet defaultPolicy;

    static {
        // Touches RuntimeReflector so that it is initialized before defaultPolicy.
        int mode = RuntimeReflector.mode;
        defaultPolicy = PolicySet.INSTANCE;
    }
}
