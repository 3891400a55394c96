package oracle.schema.analysis.charDistribution;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;

/**
 * The character distributions of the values of a column: by position from the left, by
 * position from the right and at any position, with the number of distinct values.
 */
public class AnalyzeColumnCharDistribution implements Serializable {

    private final String tableName;
    private final String columnName;
    private final long cd;
    private final CharacterDistributionArrays lJ;
    private final CharacterDistributionArrays rJ;
    private final CharacterDistributionArrays nP;

    /**
     * @param columnValues the distinct values of the column, with their counts
     */
    public AnalyzeColumnCharDistribution(String tableName, String columnName, HashMap<String, Integer> columnValues) {
        this.tableName = tableName;
        this.columnName = columnName;
        // A null map is treated as empty, so cd is 0 and all three distributions are built from no
        // values.
        HashMap<String, Integer> values = columnValues == null ? new HashMap<String, Integer>() : columnValues;
        this.cd = values.size();
        // -1 reads values left to right, 1 reads them reversed so position 0 is the last
        // character, and 0 pools every position into position 0.
        this.lJ = new CharacterDistributionArrays(values, -1);
        this.rJ = new CharacterDistributionArrays(values, 1);
        this.nP = new CharacterDistributionArrays(values, 0);
    }

    /**
     * Opens a connection from a JDBC URL, null when that fails.
     */
    public static Connection generateConnection(String connString) {
        try {
            // On failure the error is logged and null is returned, so callers must check for null.
            return DriverManager.getConnection(connString);
        } catch (SQLException e) {
            AnalysisLogger.logError("Cannot connect to " + connString + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The number of distinct values.
     */
    public long getCD() {
        return cd;
    }

    /**
     * Characters by position from the left.
     */
    public CharacterDistributionArrays getlJ() {
        return lJ;
    }

    /**
     * Characters by position from the right.
     */
    public CharacterDistributionArrays getrJ() {
        return rJ;
    }

    /**
     * Characters at any position.
     */
    public CharacterDistributionArrays getnP() {
        return nP;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    @Override
    public String toString() {
        // The distributions are printed only when cd is above 0, because their toString reads the
        // first entry of its list.
        return "cd=" + cd + (cd > 0 ? ", lJ=" + lJ + ", rJ=" + rJ + ", nP=" + nP : "");
    }
}
