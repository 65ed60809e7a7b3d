/*
 * Stream filters over adapter state, by kind: 0 keeps a ModeInfo that fits within the given mode's
 * size; 1 keeps a Size equal to the given driver's current width x height; 2 keeps a map entry
 * whose value is the given display id; 3 keeps a map entry whose value is the display id named by
 * the given frame-done ResponseInfo.
 */
package unnamed;

import android.util.Size;

import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public final class EntryMatchPredicate implements Predicate {
    public final int kind;
    public final Object arg;

    public EntryMatchPredicate(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final boolean test(Object item) {
        switch (kind) {
            case 0: {
                ModeInfo mode = (ModeInfo) item;
                ModeInfo limit = (ModeInfo) arg;
                return mode.width <= limit.width && mode.height <= limit.height;
            }
            case 1: {
                BaseSmiAdapter adapter = (BaseSmiAdapter) arg;
                return item.equals(new Size(adapter.width, adapter.height));
            }
            case 2:
                return Objects.equals(((Map.Entry) item).getValue(), arg);
            default:
                return Objects.equals(((Map.Entry) item).getValue(), (int) ((ResponseInfo) arg).flags);
        }
    }
}
