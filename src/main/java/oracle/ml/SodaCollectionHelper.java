/*
 * Reads size statistics for one collection's table and its indexes over a caller-owned JDBC
 * connection, which it never closes. Callers set the schema, table and column names through the
 * setters first. The table and index methods can gather statistics with DBMS_STATS, then read
 * dictionary views and build JSON text by hand. getCollectionStats samples content lengths
 * instead.
 */
package oracle.ml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Statistics of the table of a collection and of its indexes, from the database dictionary.
 */
public class SodaCollectionHelper {
    private final String collection;
    private final Connection conn;
    private String schemaName;
    private String tableName;
    private String keyColumnName;
    private String contentColumnName;
    /**
     * Starts as true until setIsTable changes it.
     */
    private boolean isTable = true;
    private boolean binary;
    private boolean jsonType;
    private boolean oson;

    public SodaCollectionHelper(String collection, Connection conn) {
        this.collection = collection;
        this.conn = conn;
        // The table name defaults to the collection name until setTableName is called.
        this.tableName = collection;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setKeyColumnName(String keyColumnName) {
        this.keyColumnName = keyColumnName;
    }

    public void setContentColumnName(String contentColumnName) {
        this.contentColumnName = contentColumnName;
    }

    public void setContentColumnType(boolean binary, boolean jsonType, boolean oson) {
        this.binary = binary;
        this.jsonType = jsonType;
        this.oson = oson;
    }

    public void setIsTable(boolean isTable) {
        this.isTable = isTable;
    }

    public boolean isTable() {
        return isTable;
    }

    /**
     * {"numRows", "blockSize", "usedSize", "avgRowLen", "numExtents", "lastAnalyzed",
     * "tableBlocks": {"allocated", "empty"}} of the table, from USER_TABLES; gatherStats gathers
     * them first.
     */
    public String getTableStatistics(boolean gatherStats) throws SQLException {
        if (gatherStats) {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "begin DBMS_STATS.GATHER_TABLE_STATS(?, ?); end;")) {
                stmt.setString(1, schemaName);
                stmt.setString(2, tableName);
                stmt.execute();
            }
        }
        // Column 6 is the database block size from V$PARAMETER, the same value for every table.
        try (PreparedStatement stmt = conn.prepareStatement(
                "select t.NUM_ROWS, t.BLOCKS, t.EMPTY_BLOCKS, t.AVG_ROW_LEN, t.LAST_ANALYZED,"
                + " (select VALUE from V$PARAMETER where NAME = 'db_block_size')"
                + " from ALL_TABLES t where t.OWNER = ? and t.TABLE_NAME = ?")) {
            stmt.setString(1, schemaName);
            stmt.setString(2, tableName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    // No dictionary row for the owner and table ends the call with SQLSTATE 02000
                    // and vendor code 1403.
                    throw new SQLException("no data found", "02000", 1403);
                }
                long rows = rs.getLong(1);
                long blocks = rs.getLong(2);
                long empty = rs.getLong(3);
                long blockSize = rs.getLong(6);
                java.sql.Timestamp analyzed = rs.getTimestamp(5);
                // usedSize is (blocks - empty) * blockSize, so 100 blocks with 10 empty at 8192
                // bytes gives 737280. JDBC getLong gives 0 for NULL columns. numExtents is always
                // 0. lastAnalyzed is left out when null, and otherwise written as an ISO instant.
                return "{\"numRows\":" + rows + ",\"blockSize\":" + blockSize + ",\"usedSize\":"
                    + ((blocks - empty) * blockSize) + ",\"avgRowLen\":" + rs.getLong(4) + ",\"numExtents\":0"
                    + (analyzed == null ? "" : ",\"lastAnalyzed\":\"" + analyzed.toInstant() + "\"")
                    + ",\"tableBlocks\":{\"allocated\":" + blocks + ",\"empty\":" + empty + "}}";
            }
        }
    }

    /**
     * {"numRows", "blockSize", "indexBlocks": {"allocated", "empty", "usedSize"}} of the index,
     * from USER_INDEXES.
     */
    public String getIndexStatistics(String indexName, boolean gatherStats) throws SQLException {
        if (gatherStats) {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "begin DBMS_STATS.GATHER_INDEX_STATS(?, ?); end;")) {
                stmt.setString(1, schemaName);
                stmt.setString(2, indexName);
                stmt.execute();
            }
        }
        try (PreparedStatement stmt = conn.prepareStatement(
                "select i.NUM_ROWS, i.LEAF_BLOCKS, (select VALUE from V$PARAMETER where NAME = 'db_block_size')"
                + " from ALL_INDEXES i where i.OWNER = ? and i.INDEX_NAME = ?")) {
            stmt.setString(1, schemaName);
            stmt.setString(2, indexName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("no data found", "02000", 1403);
                }
                long blocks = rs.getLong(2);
                long blockSize = rs.getLong(3);
                // usedSize is leaf blocks times block size, so 50 * 8192 gives 409600; "empty" is
                // fixed at 0.
                return "{\"numRows\":" + rs.getLong(1) + ",\"blockSize\":" + blockSize
                    + ",\"indexBlocks\":{\"allocated\":" + blocks + ",\"empty\":0,\"usedSize\":"
                    + (blocks * blockSize) + "}}";
            }
        }
    }

    /**
     * The number of rows and content size of the first sampleRows rows; all rows when the table
     * has no more.
     */
    public StatisticsCarrier getCollectionStats(int sampleRows) throws SQLException {
        // Quoting makes case-sensitive identifiers, and embedded quotes are doubled, so my"t
        // becomes "my""t". These names are concatenated into the SQL, while only the row limit is
        // bound.
        String content = "\"" + contentColumnName.replace("\"", "\"\"") + "\"";
        String table = "\"" + tableName.replace("\"", "\"\"") + "\"";
        long rows = 0;
        long size = 0;
        try (PreparedStatement stmt = conn.prepareStatement(
                "select length(" + content + ") from " + table + " fetch first ? rows only")) {
            // One row more than the sample is fetched, which shows whether the table holds more
            // than sampleRows.
            stmt.setInt(1, sampleRows + 1);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    rows++;
                    // A NULL content length reads as 0 from getLong, so that row adds nothing to
                    // the size.
                    size += rs.getLong(1);
                }
            }
        }
        StatisticsCarrier stats = new StatisticsCarrier();
        // With sampleRows 1000, a table of 10 rows reports 10 with all true. If 1001 rows come
        // back, it reports 1000 with all false.
        boolean all = rows <= sampleRows;
        stats.setRows(all ? rows : sampleRows, all).setDataSize(size);
        return stats;
    }
}
