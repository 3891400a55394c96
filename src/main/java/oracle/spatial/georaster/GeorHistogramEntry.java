package oracle.spatial.georaster;

/**
 * One bin of a histogram: a cell value and the number of cells that have it.
 */
public class GeorHistogramEntry implements CellValueInterface {

    /**
     * Both fields default to 0 and stay mutable through the setters, so a bin held in a
     * histogram's array can change after it is added.
     */
    private double m_cellValue;
    private long m_count;

    /**
     * Blank constructor: value and count 0 until set.
     */
    public GeorHistogramEntry() {
    }

    /**
     * The count is stored as given; a negative count is accepted.
     */
    public GeorHistogramEntry(double cellValue, long count) {
        this.m_cellValue = cellValue;
        this.m_count = count;
    }

    /**
     * @return the cell value of this bin
     */
    @Override
    public double getCellValue() {
        return m_cellValue;
    }

    /**
     * @param value the cell value of this bin
     */
    public void setValue(double value) {
        this.m_cellValue = value;
    }

    /**
     * @return the number of cells of this bin's value
     */
    public long getCount() {
        return m_count;
    }

    /**
     * @param count the number of cells of this bin's value
     */
    public void setCount(long count) {
        this.m_count = count;
    }
}
