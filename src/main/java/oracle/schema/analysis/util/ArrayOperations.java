package oracle.schema.analysis.util;

/**
 * Array helpers of the scanners.
 */
public class ArrayOperations {

    /**
     * Index of the largest entry; the first one wins a tie, and a null or empty array gives 0.
     */
    public static int getIndexOfMax(int[] values) {
        // 0 also for an empty array; entry 0 is the first candidate, and the strict comparison
        // keeps the first of equal maxima.
        int index = 0;
        if (values == null) {
            return index;
        }
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[index]) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Moves every entry offset places towards the start, so entry offset becomes entry 0, and
     * clears the freed tail. The same array is returned.
     */
    public static boolean[] shiftArrayInPlace(boolean[] values, int offset) {
        // A zero or negative offset leaves the array as it is; an offset of at least the length
        // clears every entry.
        if (values == null || offset <= 0) {
            return values;
        }
        for (int i = 0; i < values.length; i++) {
            // Reading ahead of the write is safe in place, since entry i + offset is read before
            // it is overwritten: {a, b, c, d} with offset 1 becomes {b, c, d, false}.
            values[i] = i + offset < values.length ? values[i + offset] : false;
        }
        return values;
    }

    /**
     * Same rule as the boolean version, with 0 in the tail.
     */
    public static int[] shiftArrayInPlace(int[] values, int offset) {
        if (values == null || offset <= 0) {
            return values;
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = i + offset < values.length ? values[i + offset] : 0;
        }
        return values;
    }

    public static long[] shiftArrayInPlace(long[] values, int offset) {
        if (values == null || offset <= 0) {
            return values;
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = i + offset < values.length ? values[i + offset] : 0L;
        }
        return values;
    }

    public static double[] shiftArrayInPlace(double[] values, int offset) {
        if (values == null || offset <= 0) {
            return values;
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = i + offset < values.length ? values[i + offset] : 0.0;
        }
        return values;
    }

    /**
     * The tail becomes null; the moved references are shared, not copied.
     */
    public static Object[] shiftArrayInPlace(Object[] values, int offset) {
        if (values == null || offset <= 0) {
            return values;
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = i + offset < values.length ? values[i + offset] : null;
        }
        return values;
    }
}
