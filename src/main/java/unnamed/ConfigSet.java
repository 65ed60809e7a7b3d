/*
 * The default configuration set, one shared instance.
 */
package unnamed;

public final class ConfigSet {
    public static final ConfigSet INSTANCE = new ConfigSet();
}
