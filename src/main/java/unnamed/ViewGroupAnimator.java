/*
 * A set of animators run together, with one callback for the start and end of the whole set and a
 * flag telling whether the set is running.
 */
package unnamed;

import java.util.ArrayList;

public final class ViewGroupAnimator {
    public final ArrayList animators = new ArrayList();
    public AnimationCallback listener;
    public boolean running;
}
