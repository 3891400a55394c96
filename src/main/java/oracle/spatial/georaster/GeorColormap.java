package oracle.spatial.georaster;

/**
 * <code>GeorColormap</code> The colormap (pseudo color table) of a layer: the color of each cell
 * value.
 *
 * @see GeorColormapEntry
 */
public class GeorColormap {

    private GeorColormapEntry[] m_entries;

    /**
     * Blank constructor: no entries until set.
     */
    public GeorColormap() {
        // An empty array rather than null, so getColormapEntries can be iterated before any
        // entries are set.
        m_entries = new GeorColormapEntry[0];
    }

    /**
     * A colormap of the given number of entries, each 0 until set.
     */
    public GeorColormap(int size) {
        // A negative size throws NegativeArraySizeException.
        m_entries = new GeorColormapEntry[size];
        for (int i = 0; i < size; i++) {
            m_entries[i] = new GeorColormapEntry();
        }
    }

    /**
     * @return the entries themselves, in order
     */
    public GeorColormapEntry[] getColormapEntries() {
        // Not a copy: changing an element through the returned array changes this colormap.
        return m_entries;
    }

    /**
     * @return the entry at the index
     */
    public GeorColormapEntry getColormapEntry(int index) {
        return m_entries[index];
    }

    /**
     * @param entries the entries, kept as given
     */
    public void setColormapEntries(GeorColormapEntry[] entries) {
        m_entries = entries;
    }

    /**
     * Replaces the entries with one for each cell value, with the colors and alpha at the same
     * index.
     *
     * @throws IllegalArgumentException if the arrays are of different lengths
     */
    public void setColormapEntries(double[] cellValues, int[] red, int[] green, int[] blue, Double[] alpha) {
        int n = cellValues.length;
        // A null array throws NullPointerException here. Alpha values may be null, since they are
        // boxed.
        if (red.length != n || green.length != n || blue.length != n || alpha.length != n) {
            throw new IllegalArgumentException("Colormap arrays of different lengths");
        }
        GeorColormapEntry[] entries = new GeorColormapEntry[n];
        for (int i = 0; i < n; i++) {
            entries[i] = new GeorColormapEntry(cellValues[i], red[i], green[i], blue[i], alpha[i]);
        }
        // Assigned only after every entry is built, so a failure leaves the old entries in place.
        m_entries = entries;
    }
}
