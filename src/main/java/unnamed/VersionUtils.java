/*
 * Compares firmware version strings such as "v 4.6.1.0" by their fields.
 */
package unnamed;

public final class VersionUtils {
    /**
     * Compares the first parts fields of a and b, a version such as "v 4.6.1.0" being the fields
     * "v", "4", "6", "1" and "0" (split at spaces and dots), each taken as a number; a missing or
     * non-numeric field counts as 0. Returns a positive value when a is newer, a negative one when
     * b is newer and 0 when they match over those fields. For example ("v 4.6.1.0", "v 4.5.9.9", 4)
     * is positive and ("v 4.6.1.0", "v 4.6.2.0", 3), which compares "v 4.6" only, is 0.
     */
    public static int compare(String a, String b, int parts) {
        int[] left = numbers(a, parts);
        int[] right = numbers(b, parts);
        for (int i = 0; i < parts; i++) {
            if (left[i] != right[i]) {
                return Integer.compare(left[i], right[i]);
            }
        }
        return 0;
    }

    private static int[] numbers(String version, int parts) {
        int[] result = new int[parts];
        if (version == null) {
            return result;
        }
        String[] fields = version.split("[ .]");
        for (int i = 0; i < parts && i < fields.length; i++) {
            String digits = fields[i].replaceAll("[^0-9].*$", "");
            result[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return result;
    }
}
