/*
 * One display mode: width, height, colour depth and refresh rate. Modes are equal when all four
 * match, and order by width, then height, then refresh rate, then depth, so the largest mode of a
 * list is its maximum.
 */
package unnamed;

import java.util.Objects;

public final class ModeInfo implements Comparable {
    public int width;
    public int height;
    public int colorDepth;
    public int refreshRate;

    public ModeInfo() {
    }

    public ModeInfo(int width, int height, int colorDepth, int refreshRate) {
        this.width = width;
        this.height = height;
        this.colorDepth = colorDepth;
        this.refreshRate = refreshRate;
    }

    @Override
    public final int compareTo(Object other) {
        ModeInfo mode = (ModeInfo) other;
        if (width != mode.width) {
            return Integer.compare(width, mode.width);
        }
        if (height != mode.height) {
            return Integer.compare(height, mode.height);
        }
        if (refreshRate != mode.refreshRate) {
            return Integer.compare(refreshRate, mode.refreshRate);
        }
        return Integer.compare(colorDepth, mode.colorDepth);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ModeInfo)) {
            return false;
        }
        ModeInfo mode = (ModeInfo) other;
        return width == mode.width && height == mode.height && colorDepth == mode.colorDepth && refreshRate == mode.refreshRate;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(width, height, colorDepth, refreshRate);
    }
}

