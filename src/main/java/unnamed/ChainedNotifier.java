/*
 * Records a result once and then tells every registered listener. The type is 2 for a DirectSource
 * and 3 for any other source.
 */
package unnamed;

import java.util.ArrayList;

public class ChainedNotifier extends AbstractNotifier {
  public int chainState;

  public ChainedNotifier(Source source) {
    super(source);
    if (source instanceof DirectSource) {
      type = 2;
    } else {
      type = 3;
    }
  }

  /**
   * Only the first call has any effect; later results are ignored. The listener count is read
   * once, before the loop starts.
   */
  @Override public final void advance(int result) {
    if (!ready) {
      ready = true;
      this.result = result;
      ArrayList localListeners = listeners;
      int n = localListeners.size();
      for (int i = 0; i < n; i++) {
        Listener listener = (Listener) localListeners.get(i);
        listener.notify(this);
      }
    }
  }
}
