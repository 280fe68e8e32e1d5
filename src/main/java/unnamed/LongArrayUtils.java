/*
 * Compares two long arrays element by element: two nulls are equal, exactly one null is not,
 * different lengths return false, and otherwise the first differing element returns false.
 */
package unnamed;

public class LongArrayUtils {

    public static boolean arraysEqual(long[] value0, long[] value1) {
        if (value0 == null && value1 == null) {
            return true;
        }
        if (value0 == null || value1 == null) {
            return false;
        }
        final int l0 = value0.length;
        final int l1 = value1.length;
        if (l0 != l1) {
            return false;
        }

        for (int i = 0; i < l0; ++i) {
            if (value0[i] != value1[i]) {
                return false;
            }
        }

        return true;
    }
}
