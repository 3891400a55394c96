package oracle.arbori.util;

// Sorted int arrays used as small integer sets
public interface Array
{
    /// Return the index of the first element not less than `value`,
    /// or the array length when every element is less.
    /// The array must be sorted in ascending order.
    static int indexOf(final int[] array, final int value)
    {
        // A null array counts as empty.
        if (array == null)
            return (0);
        int lo = 0;
        int hi = array.length;
        while (lo < hi)
        {
            // The unsigned shift keeps the midpoint right even when lo + hi goes past
            // Integer.MAX_VALUE.
            final int mid = (lo + hi) >>> 1;
            if (array[mid] < value)
                lo = mid + 1;
            else
                hi = mid;
        }
        return (lo);
    }

    /// Insert `value` keeping the array sorted; a value already present is not added twice.
    ///
    /// @param array  sorted array, or null for an empty one
    /// @return       a new array, or `array` itself when it already holds `value`
    static int[] insert(final int[] array, final int value)
    {
        if (array == null)
            return (new int[] { value });
        final int pos = indexOf(array, value);
        // A duplicate returns the same reference, and anything else returns a new array, so
        // callers must keep the returned value.
        if (pos < array.length && array[pos] == value)
            return (array);
        final int[] ret = new int[array.length + 1];
        System.arraycopy(array, 0, ret, 0, pos);
        ret[pos] = value;
        System.arraycopy(array, pos, ret, pos + 1, array.length - pos);
        return (ret);
    }
}
