// Stand-in for the imaging API's LookupTableJAI: only the members this program calls.
package javax.media.jai;

/**
 * A byte lookup table per band, indexed by the sample value.
 */
public class LookupTableJAI {

    final byte[][] data;

    public LookupTableJAI(byte[][] data) {
        this.data = data;
    }

    /**
     * The output of a sample of the band: its table entry (the last table serves the bands beyond
     * the tables), the first or last entry for a value outside the table.
     */
    int lookup(int band, double sample) {
        byte[] table = data[Math.min(band, data.length - 1)];
        int index = (int) Math.max(0, Math.min(table.length - 1, Math.round(sample)));
        return table[index] & 0xFF;
    }
}
