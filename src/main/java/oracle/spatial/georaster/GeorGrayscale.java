package oracle.spatial.georaster;

/**
 * <code>GeorGrayscale</code> The grayscale table of a layer: the gray value of each cell value.
 *
 * @see GeorGrayscaleEntry
 */
public class GeorGrayscale {

    private GeorGrayscaleEntry[] m_grayscale;

    /**
     * Blank constructor: no entries until set.
     */
    public GeorGrayscale() {
        // Empty rather than null, so getGrayscale can be iterated before entries are set.
        m_grayscale = new GeorGrayscaleEntry[0];
    }

    /**
     * A table of the given number of entries, each 0 until set.
     */
    public GeorGrayscale(int size) {
        m_grayscale = new GeorGrayscaleEntry[size];
        for (int i = 0; i < size; i++) {
            m_grayscale[i] = new GeorGrayscaleEntry();
        }
    }

    /**
     * @return the entries themselves, in order
     */
    public GeorGrayscaleEntry[] getGrayscale() {
        // The internal array, not a copy; changes made through it change this table.
        return m_grayscale;
    }

    /**
     * @param grayscale the entries, kept as given
     */
    public void setGrayscale(GeorGrayscaleEntry[] grayscale) {
        m_grayscale = grayscale;
    }

    /**
     * Replaces the entries with one for each cell value, with the gray at the same index.
     *
     * @throws IllegalArgumentException if the arrays are of different lengths
     */
    public void setGrayscale(double[] cellValues, int[] grays) {
        // A null array throws NullPointerException here, unlike GeorHistogram.setValueAndCount,
        // which returns false.
        if (cellValues.length != grays.length) {
            throw new IllegalArgumentException("Grayscale arrays of different lengths");
        }
        GeorGrayscaleEntry[] entries = new GeorGrayscaleEntry[cellValues.length];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new GeorGrayscaleEntry(cellValues[i], grays[i]);
        }
        // Replaced only after every entry is built, so a failure keeps the old table.
        m_grayscale = entries;
    }
}
