/*
 * Exposes shared default ConfigSet and PolicySet instances, reading RuntimeReflector.mode during
 * static initialization before it assigns the policy.
 */
package unnamed;

public abstract class Defaults {
    public static final ConfigSet defaultConfig = ConfigSet.INSTANCE;
    public static final PolicySet defaultPolicy;
    // Default read by LimitedDispatcher when its target is not WorkerAware; nothing sets it.
    public static int value;

    static {
        // Touches RuntimeReflector so that it is initialized before defaultPolicy.
        int mode = RuntimeReflector.mode;
        defaultPolicy = PolicySet.INSTANCE;
    }
}
