/*
 * View model holding state with the default settings.
 */
package unnamed;

import androidx.lifecycle.ViewModel;

public final class DefaultStateHolder extends ViewModel {
}
