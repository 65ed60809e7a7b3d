/*
 * The default policy set, one shared instance.
 */
package unnamed;

public final class PolicySet {
    public static final PolicySet INSTANCE = new PolicySet();
}
