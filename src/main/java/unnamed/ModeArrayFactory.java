/*
 * Array generator for Stream.toArray: both kinds give a ModeInfo[] of the requested size.
 */
package unnamed;

import java.util.function.IntFunction;

public final class ModeArrayFactory implements IntFunction {
    public final int kind;

    public ModeArrayFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(int size) {
        return new ModeInfo[size];
    }
}
