package oracle.schema.analysis.charDistribution;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.SQLOperations;

/**
 * Reads the distinct values of a table column, with how often each occurs, for its character
 * distribution.
 */
public class SQLColumnCharDistribution {

    /**
     * The distinct values of the column and their counts; empty when the query fails. A null
     * value is counted under "".
     */
    public static HashMap<String, Integer> getColumnValues(Connection conn, String tableName, String columnName) {
        HashMap<String, Integer> values = new HashMap<String, Integer>();
        if (conn == null) {
            return values;
        }
        String column = SQLOperations.addDoubleQuoteForOracle(columnName);
        String table = SQLOperations.addDoubleQuoteForOracle(tableName);
        // For a name such as owner.table, the part after the first '.' is quoted on its own after
        // the owner.
        String user = SQLOperations.getUserFromTableName(tableName);
        if (user != null && !user.isEmpty()) {
            table = SQLOperations.addDoubleQuoteForOracle(user) + "."
                + SQLOperations.addDoubleQuoteForOracle(tableName.substring(tableName.indexOf('.') + 1));
        }
        // The group by gives one row for each distinct value.
        String query = "select " + column + ", count(*) from " + table + " group by " + column;
        // The statement and result set are closed here, while the connection stays open for the
        // caller.
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String value = rs.getString(1);
                // A null value and "" share the key "", so their counts are summed rather than one
                // replacing the other.
                values.merge(value == null ? "" : value, rs.getInt(2), Integer::sum);
            }
        } catch (SQLException e) {
            // Values read before the failure are kept and returned.
            AnalysisLogger.logError("Cannot read the values of " + tableName + "." + columnName + ": " + e.getMessage());
        }
        return values;
    }
}
