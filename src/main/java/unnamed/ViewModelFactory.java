/*
 * Creates the view model for a model class.
 */
package unnamed;

public interface ViewModelFactory {
    nc0 create(Class modelClass);
}
