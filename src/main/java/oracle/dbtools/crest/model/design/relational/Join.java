package oracle.dbtools.crest.model.design.relational;

import java.util.ArrayList;
import java.util.List;

/**
 * A join found between a column of one table and a column of another, for example in the query
 * of a view. Joins not backed by a foreign key are shown as implied foreign keys.
 */
public class Join {

    private final String schema;
    private final String table;
    private final String column;
    private final String refSchema;
    private final String refTable;
    private final String refColumn;
    private final List<String> discoverySources = new ArrayList<String>();

    public Join(String schema, String table, String column, String refSchema, String refTable, String refColumn) {
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.refSchema = refSchema;
        this.refTable = refTable;
        this.refColumn = refColumn;
    }

    /**
     * schema.table.column=refSchema.refTable.refColumn
     */
    public String getID() {
        // SCOTT.EMP.DEPTNO joined to SCOTT.DEPT.DEPTNO gives SCOTT.EMP.DEPTNO=SCOTT.DEPT.DEPTNO.
        // Without schemas it is EMP.DEPTNO=DEPT.DEPTNO.
        return getTableLongName() + "." + column + "=" + getRefTableLongName() + "." + refColumn;
    }

    public String getTableLongName() {
        return longName(schema, table);
    }

    public String getRefTableLongName() {
        return longName(refSchema, refTable);
    }

    private static String longName(String schema, String name) {
        // A null or empty schema leaves just the table name.
        return schema == null || schema.isEmpty() ? name : schema + "." + name;
    }

    public String getColumnName() {
        return column;
    }

    public String getRefColumnName() {
        return refColumn;
    }

    /**
     * Adds a place the join was found in, once.
     */
    public void addDiscoverySource(String source) {
        if (source != null) {
            // A source may list several places separated by commas. Each one is trimmed, blanks
            // are dropped and repeats skipped, so "a, b,a" adds a then b.
            for (String s : source.split(",")) {
                String t = s.trim();
                if (!t.isEmpty() && !discoverySources.contains(t)) {
                    discoverySources.add(t);
                }
            }
        }
    }

    /**
     * The places the join was found in, separated by commas.
     */
    public String getDiscoverySource() {
        return String.join(",", discoverySources);
    }

    public void setDiscoverySource(String source) {
        // Replaces the list rather than appending to it.
        discoverySources.clear();
        addDiscoverySource(source);
    }

    /**
     * The places the join was found in, one per line.
     */
    public String getFormattedDiscoverySource() {
        return String.join("\n", discoverySources);
    }
}
