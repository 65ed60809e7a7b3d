/*
 * Orders either byte arrays or ModeInfo objects, depending on the kind fixed at
 * construction.
 */
package unnamed;

import java.util.Comparator;

public final class ArrayComparator implements Comparator {
    public final int kind;

    public ArrayComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 0:
                byte[] left = (byte[]) a;
                byte[] right = (byte[]) b;
                // Length decides first, so any shorter array sorts before a longer one regardless
                // of content.
                int lenDiff = left.length - right.length;
                if (lenDiff == 0) {
                    int i = 0;
                    while (i < left.length) {
                        byte b1 = left[i];
                        byte b2 = right[i];
                        if (b1 == b2) {
                            i++;
                        } else {
                            // Bytes are compared as signed values, so 0x80 (-128) sorts before
                            // 0x7F (127): the result is -128 - 127 = -255.
                            return b1 - b2;
                        }
                    }
                    return 0;
                } else {
                    return lenDiff;
                }
            // Any kind other than 0 hands the comparison to ModeInfo.compareTo.
            default:
                return ((ModeInfo) a).compareTo(b);
        }
    }
}
