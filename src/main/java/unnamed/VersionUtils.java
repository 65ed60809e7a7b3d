/*
 * Compares firmware version strings such as "v 4.6.1.0" by their dot-separated numbers.
 */
package unnamed;

public final class VersionUtils {
    /**
     * Compares the first parts numbers of a and b, ignoring any leading text such as "v ".
     * Returns a positive value when a is newer, a negative one when b is newer and 0 when they
     * match over those parts; a missing or non-numeric part counts as 0. For example
     * ("v 4.6.1.0", "v 4.5.9.9", 4) is positive and ("v 4.6.1.0", "v 4.6.1.7", 3) is 0.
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
        String[] fields = version.replaceAll("^[^0-9]*", "").split("\\.");
        for (int i = 0; i < parts && i < fields.length; i++) {
            String digits = fields[i].replaceAll("[^0-9].*$", "");
            result[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return result;
    }
}
