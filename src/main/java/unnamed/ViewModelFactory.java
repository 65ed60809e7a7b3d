/*
 * Creates the view model for a model class.
 */
package unnamed;

import androidx.lifecycle.ViewModel;

public interface ViewModelFactory {
    ViewModel create(Class modelClass);
}
