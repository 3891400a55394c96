package oracle.spatial.georaster;

/**
 * <code>GeorHistogram</code> The histogram of a layer: its cell values, each with the number of
 * cells that have it.
 *
 * @see GeorHistogramEntry
 */
public class GeorHistogram {

    private GeorHistogramEntry[] m_entries;

    /**
     * Blank constructor: no bins until set.
     */
    public GeorHistogram() {
        m_entries = new GeorHistogramEntry[0];
    }

    /**
     * A histogram of the given number of bins, each value and count 0 until set.
     */
    public GeorHistogram(int size) {
        // A negative size throws NegativeArraySizeException.
        m_entries = new GeorHistogramEntry[size];
        for (int i = 0; i < size; i++) {
            m_entries[i] = new GeorHistogramEntry();
        }
    }

    /**
     * @return the bins themselves, in order
     */
    public GeorHistogramEntry[] getValueAndCount() {
        // The internal array, not a copy; setting a bin's value or count through it changes this
        // histogram.
        return m_entries;
    }

    /**
     * Replaces the bins with one for each value, with the count at the same index.
     *
     * @return false, and nothing changed, if either array is null or their lengths differ
     */
    public boolean setValueAndCount(double[] values, long[] counts) {
        // Bad input is reported by the return value instead of an exception, so callers must check
        // it; on false the old bins stay.
        if (values == null || counts == null || values.length != counts.length) {
            return false;
        }
        GeorHistogramEntry[] entries = new GeorHistogramEntry[values.length];
        for (int i = 0; i < values.length; i++) {
            entries[i] = new GeorHistogramEntry(values[i], counts[i]);
        }
        m_entries = entries;
        return true;
    }

    /**
     * @return the cell value of each bin
     */
    public double[] getValues() {
        // getValues and getCounts build new arrays in bin order, so the value and the count at the
        // same index belong to one bin.
        double[] values = new double[m_entries.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = m_entries[i].getCellValue();
        }
        return values;
    }

    /**
     * @return the count of each bin
     */
    public long[] getCounts() {
        long[] counts = new long[m_entries.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = m_entries[i].getCount();
        }
        return counts;
    }
}
