/*
 * Creates a state holder chosen by factoryType: 0 gives RetainedStateHolder(true), and any other
 * value gives DefaultStateHolder. modelClass is ignored.
 */
package unnamed;

import androidx.lifecycle.ViewModel;

public final class FactoryProvider implements ViewModelFactory {
   public FactoryProvider(final int factoryType) {
      this.factoryType = factoryType;
   }

   @Override
   public final ViewModel create(Class modelClass) {
       switch (this.factoryType) {
           default:
               return new DefaultStateHolder();
           case 0:
               return new RetainedStateHolder(true);
       }
   }

   public final int factoryType;
}
