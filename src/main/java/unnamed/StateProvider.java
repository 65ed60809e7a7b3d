/*
 * Provides a component's state to save, registered by key in SavedStateHelper.
 */
package unnamed;

public interface StateProvider {
}
