/*
 * A node that gets one result and then tells the listeners that depend on it. The type says what
 * kind of source the node reads from; ready is set once the result is known.
 */
package unnamed;

import java.util.ArrayList;

public abstract class AbstractNotifier {
    public final Source source;
    public int type;
    public boolean ready;
    public int result;
    public final ArrayList listeners = new ArrayList();

    public AbstractNotifier(Source source) {
        this.source = source;
    }

    public abstract void advance(int result);
}
