/*
 * Turns JDBC DatabaseMetaData results into plain Java values: the table and view names matching a
 * pattern, one "FKTABLE.FKCOLUMN=PKTABLE.PKCOLUMN" string per imported key column pair, and a
 * table's primary key columns in key order. Each lookup passes a null or empty schema on as null,
 * so the driver does not narrow the search by schema. Names go through
 * SQLOperations.removeDoubleQuoteForPrepareStatement before they reach the driver, and returned
 * column names go through SQLOperations.addDoubleQuoteForOracle. Every result set is closed by
 * try-with-resources, and SQLException goes to the caller.
 */
package oracle.schema.analysis.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads tables, keys and foreign key constraints of a schema through the JDBC metadata.
 */
public class JDBCScans {

    /**
     * getTables is limited to these two table types, so other object types the driver reports are
     * never returned.
     */
    private static final String[] TABLE_TYPES = { "TABLE", "VIEW" };

    /**
     * The names of the tables and views of the schema that match a LIKE pattern, as "%" or
     * "SALES%".
     */
    public static ArrayList<String> getTableByPattern(String schema, DatabaseMetaData dbMetaData, String pattern)
        throws SQLException {
        ArrayList<String> names = new ArrayList<String>();
        String tablePattern = SQLOperations.removeDoubleQuoteForPrepareStatement(pattern);
        // A null or empty schema becomes null, which JDBC takes as not narrowing the search by
        // schema.
        String schemaPattern = schema == null || schema.isEmpty() ? null
            : SQLOperations.removeDoubleQuoteForPrepareStatement(schema);
        try (ResultSet rs = dbMetaData.getTables(null, schemaPattern, tablePattern, TABLE_TYPES)) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                // A name the driver reports more than once is kept only once, in first-seen order;
                // contains scans the list, so the cost grows with the square of the number of
                // names.
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * The foreign key constraints of the tables, one entry per column pair:
     * "FKTABLE.FKCOLUMN=PKTABLE.PKCOLUMN", with the column names quoted as the analysis quotes
     * them.
     */
    public static ArrayList<String> getTableConstraints(String schema, DatabaseMetaData dbMetaData, List<String> tables)
        throws SQLException {
        ArrayList<String> constraints = new ArrayList<String>();
        // A null list gives an empty list rather than null.
        if (tables == null) {
            return constraints;
        }
        String schemaName = schema == null || schema.isEmpty() ? null
            : SQLOperations.removeDoubleQuoteForPrepareStatement(schema);
        for (String table : tables) {
            // Null or empty table names are skipped without a lookup.
            if (table == null || table.isEmpty()) {
                continue;
            }
            // getImportedKeys returns one row per column of each foreign key, so a two-column key
            // gives two entries.
            try (ResultSet rs = dbMetaData.getImportedKeys(null, schemaName,
                SQLOperations.removeDoubleQuoteForPrepareStatement(table))) {
                while (rs.next()) {
                    // Only the column names are quoted; the table names are used as the driver
                    // returns them.
                    String join = rs.getString("FKTABLE_NAME") + "."
                        + SQLOperations.addDoubleQuoteForOracle(rs.getString("FKCOLUMN_NAME")) + "="
                        + rs.getString("PKTABLE_NAME") + "."
                        + SQLOperations.addDoubleQuoteForOracle(rs.getString("PKCOLUMN_NAME"));
                    // The same pair found through more than one table is kept once.
                    if (!constraints.contains(join)) {
                        constraints.add(join);
                    }
                }
            }
        }
        return constraints;
    }

    public static ArrayList<String> getTableConstraints(String schema, Connection conn, List<String> tables)
        throws SQLException {
        // Fetches the metadata from the connection and delegates to the DatabaseMetaData overload.
        return getTableConstraints(schema, conn.getMetaData(), tables);
    }

    /**
     * The primary key columns of a table, comma separated in key order, or null when it has none.
     */
    public static String getTablePrimaryKeys(String schema, DatabaseMetaData dbMetaData, String table)
        throws SQLException {
        ArrayList<String> columns = new ArrayList<String>();
        ArrayList<Short> positions = new ArrayList<Short>();
        // JDBC orders getPrimaryKeys rows by column name, not by key position, so the loop below
        // sorts them by KEY_SEQ.
        try (ResultSet rs = dbMetaData.getPrimaryKeys(null,
            schema == null || schema.isEmpty() ? null : SQLOperations.removeDoubleQuoteForPrepareStatement(schema),
            SQLOperations.removeDoubleQuoteForPrepareStatement(table))) {
            while (rs.next()) {
                short position = rs.getShort("KEY_SEQ");
                int at = 0;
                // Insertion sort with two parallel lists: if positions holds [1, 3] and KEY_SEQ 2
                // arrives, at stops at 1, giving [1, 2, 3], and the column goes in at the same
                // index.
                while (at < positions.size() && positions.get(at) < position) {
                    at++;
                }
                positions.add(at, position);
                columns.add(at, SQLOperations.addDoubleQuoteForOracle(rs.getString("COLUMN_NAME")));
            }
        }
        // A table without a primary key gives null, not an empty string.
        return columns.isEmpty() ? null : String.join(",", columns);
    }
}
