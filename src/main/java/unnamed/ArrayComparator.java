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
        int kind = this.kind;
        switch (kind) {
            case 0:
                byte[] array = (byte[]) a;
                byte[] array2 = (byte[]) b;
                // Length decides first, so any shorter array sorts before a longer one regardless
                // of content.
                int lenDiff = array.length - array2.length;
                if (lenDiff == 0) {
                    int i = 0;
                    while (i < array.length) {
                        byte b1 = array[i];
                        byte b2 = array2[i];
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
                return ((ModeInfo) a).compareTo((ModeInfo) b);
        }
    }
}
