/*
 * Base of the view models a ViewModelFactory creates.
 */
package unnamed;

public abstract class nc0 {
}
