package oracle.schema.analysis.queryanalysis;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.SQLOperations;

/**
 * The tables and columns of database schemas, read from the JDBC metadata, against which the
 * names in analysed queries are checked. Names are held as the database stores them; a name
 * given without quotes also matches in upper case.
 */
public class DBInfo {

    /** schema, then table, then column to its type name */
    private final Map<String, Map<String, Map<String, String>>> schemas = new HashMap<String, Map<String, Map<String, String>>>();

    /**
     * Reads the tables, views and columns of a schema, once.
     */
    public synchronized void load(Connection conn, String schema) throws SQLException {
        // A null connection or a null or empty schema loads nothing and raises no error.
        if (conn == null || schema == null || schema.isEmpty()) {
            return;
        }
        String schemaName = SQLOperations.removeDoubleQuoteForPrepareStatement(schema);
        // The same lookup as the queries is used, so a schema already stored, as written or in
        // upper case, is not read again.
        if (find(schemas, schemaName) != null) {
            return;
        }
        DatabaseMetaData metaData = conn.getMetaData();
        Map<String, Map<String, String>> tables = new LinkedHashMap<String, Map<String, String>>();
        // The schema name is a JDBC pattern, so '_' and '%' in it act as wildcards; "%" for table
        // and column takes every table and view with all its columns.
        try (ResultSet rs = metaData.getColumns(null, schemaName, "%", "%")) {
            while (rs.next()) {
                // Linked maps keep tables and columns in the order the metadata returns them.
                tables.computeIfAbsent(rs.getString("TABLE_NAME"), t -> new LinkedHashMap<String, String>())
                    .put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
            }
        }
        // A schema without columns is not stored, so isValid(schema) stays false and a later call
        // reads it again.
        if (!tables.isEmpty()) {
            schemas.put(schemaName, tables);
            AnalysisLogger.logDebug("DBInfo: loaded " + tables.size() + " tables of " + schemaName);
        }
    }

    /**
     * The entry of a name: as written, else in upper case unless the name was quoted.
     */
    private static <T> T find(Map<String, T> map, String name) {
        if (map == null || name == null) {
            return null;
        }
        // A lone quote character is not a quoted name. "\"Emp\"" is looked up only as Emp, while
        // emp is tried as emp and then EMP.
        boolean quoted = name.length() > 1 && name.startsWith("\"") && name.endsWith("\"");
        String bare = quoted ? name.substring(1, name.length() - 1) : name;
        T value = map.get(bare);
        if (value == null && !quoted) {
            value = map.get(bare.toUpperCase());
        }
        return value;
    }

    private static String findKey(Map<String, ?> map, String name) {
        if (map == null || name == null) {
            return null;
        }
        boolean quoted = name.length() > 1 && name.startsWith("\"") && name.endsWith("\"");
        String bare = quoted ? name.substring(1, name.length() - 1) : name;
        // The stored key is returned rather than its value, so the caller gets the spelling the
        // database holds.
        if (map.containsKey(bare)) {
            return bare;
        }
        if (!quoted && map.containsKey(bare.toUpperCase())) {
            return bare.toUpperCase();
        }
        return null;
    }

    public synchronized boolean isValid(String schema) {
        return find(schemas, schema) != null;
    }

    public synchronized boolean isValid(String schema, String table) {
        // find gives null for a null map, so an unknown schema or table makes every deeper check
        // false without an exception.
        return find(find(schemas, schema), table) != null;
    }

    public synchronized boolean isValid(String schema, String table, String column) {
        return find(find(find(schemas, schema), table), column) != null;
    }

    /**
     * The table name as the query must write it: plain when stored in upper case, else quoted;
     * null for an unknown table.
     */
    public synchronized String getValidTableName(String schema, String table) {
        String name = findKey(find(schemas, schema), table);
        return name == null ? null : SQLOperations.addDoubleQuoteForOracle(name);
    }

    /**
     * The type of a column named schema.table.column, null when unknown.
     */
    public synchronized String getColumnType(String fullName) {
        if (fullName == null) {
            return null;
        }
        // Dots inside quotes are skipped. In S."a.b".C the dots are found at 1 and 7, and the
        // table part keeps its inner dot.
        int first = MiscUtil.indexOf(0, fullName, ".");
        int second = first < 0 ? -1 : MiscUtil.indexOf(first + 1, fullName, ".");
        if (second < 0) {
            return null;
        }
        String schema = fullName.substring(0, first).trim();
        String table = fullName.substring(first + 1, second).trim();
        // Everything after the second dot, further dots included, is the column.
        String column = fullName.substring(second + 1).trim();
        return find(find(find(schemas, schema), table), column);
    }
}
