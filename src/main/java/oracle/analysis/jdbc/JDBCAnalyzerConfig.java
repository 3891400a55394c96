package oracle.analysis.jdbc;

/**
 * Settings of a JDBC analysis. accuracy is the share of values a key must match (0.95);
 * factDimRatio limits dimension tables to that share of the fact table's rows (0 for no limit),
 * except tables of at most dimAlwaysAllowedRows rows.
 */
public class JDBCAnalyzerConfig {

    private double accuracy = 0.95;
    /**
     * Stored as given, and 0 turns the limit off. Example: 0.1 with a 1,000,000-row fact table
     * allows dimension tables of up to 100,000 rows.
     */
    private float factDimRatio = 0.0f;
    /**
     * Tables at or below this row count pass the ratio check. The default of 0 exempts none.
     */
    private int dimAlwaysAllowedRows = 0;
    private boolean duplicateDimensions = false;
    private boolean expandTimeDimensions = false;

    public JDBCAnalyzerConfig() {
    }

    public double getAccuracy() {
        return accuracy;
    }

    /**
     * Stored unchecked. A share runs from 0 to 1, so 0.95 means 95 of every 100 values must match.
     */
    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public float getFactDimRatio() {
        return factDimRatio;
    }

    public void setFactDimRatio(float factDimRatio) {
        this.factDimRatio = factDimRatio;
    }

    public int getDimAlwaysAllowedRows() {
        return dimAlwaysAllowedRows;
    }

    public void setDimAlwaysAllowedRows(int dimAlwaysAllowedRows) {
        this.dimAlwaysAllowedRows = dimAlwaysAllowedRows;
    }

    /**
     * Whether a dimension joined to the fact table more than once is printed for each join.
     */
    public boolean isDuplicateDimensions() {
        return duplicateDimensions;
    }

    /**
     * Whether date columns of the fact table are expanded into day, month and year levels.
     */
    public boolean isExpandTimeDimensions() {
        return expandTimeDimensions;
    }
}
