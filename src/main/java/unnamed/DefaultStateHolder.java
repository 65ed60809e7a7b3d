/*
 * View model holding state with the default settings.
 */
package unnamed;

public final class DefaultStateHolder extends nc0 {
}
