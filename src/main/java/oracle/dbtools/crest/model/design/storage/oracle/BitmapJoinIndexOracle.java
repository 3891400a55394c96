/*
 * Models a bitmap join index as an Oracle index proxy with extra state: the indexed table and its
 * owner, a user, a tablespace, a segment, logging, and the joined columns of other tables. The
 * fields are plain holders filled through setters; strings start empty and references start null.
 * Joined columns are kept as ColumnHolder entries in a list that is handed out as is, so callers
 * add columns by editing it directly.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A bitmap join index: columns of other tables joined to the indexed table. It stands as the
 * index of the local partition properties of its index.
 */
public class BitmapJoinIndexOracle extends IndexProxyOracle {

    /**
     * Final and never replaced, so edits made through getIndexColumnHolders change this index's
     * own column list.
     */
    private final List<ColumnHolder> indexColumnHolders = new ArrayList<ColumnHolder>();
    private TableProxyOracle table;
    private UserOracle user;
    private SegmentOracle segment;
    /**
     * String settings start empty, not null, so their getters return an empty string until a
     * setter runs.
     */
    private String tablespace = "";
    private String logging = "";
    private String indexColumns = "";
    private String localPartitioning = "";
    /**
     * tableName and tableOwner are kept apart from the table reference and are not synchronised
     * with it.
     */
    private String tableName = "";
    private String tableOwner = "";

    public BitmapJoinIndexOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public TableProxyOracle getTable() {
        return table;
    }

    public void setTable(TableProxyOracle table) {
        this.table = table;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setTableOwner(String tableOwner) {
        this.tableOwner = tableOwner;
    }

    public UserOracle getUser() {
        return user;
    }

    public void setUser(UserOracle user) {
        this.user = user;
    }

    public SegmentOracle getSegment() {
        return segment;
    }

    public void setSegment(SegmentOracle segment) {
        this.segment = segment;
    }

    public String getTablespace() {
        return tablespace;
    }

    public void setTablespace(String tablespace) {
        this.tablespace = tablespace;
    }

    public String getLogging() {
        return logging;
    }

    public void setLogging(String logging) {
        this.logging = logging;
    }

    public void setIndexColumns(String indexColumns) {
        this.indexColumns = indexColumns;
    }

    public void setLocalPartitioning(String localPartitioning) {
        this.localPartitioning = localPartitioning;
    }

    /**
     * The joined columns, each with its owner and table.
     */
    public List<ColumnHolder> getIndexColumnHolders() {
        // Returns the internal list, not a copy; as an ArrayList it keeps the order in which
        // columns were added.
        return indexColumnHolders;
    }

    /**
     * A column of another table used by the index.
     */
    public static class ColumnHolder {

        /**
         * Owner, table and column are fixed at construction; only sort can change afterwards.
         */
        private final String owner;
        private final String table;
        private final String column;
        /** ASC or DESC. */
        public String sort = "";

        /**
         * Arguments are not checked, so null parts are stored as given.
         */
        public ColumnHolder(String owner, String table, String column) {
            this.owner = owner;
            this.table = table;
            this.column = column;
        }

        public String getOwner() {
            return owner;
        }

        public String getTable() {
            return table;
        }

        public String getColumn() {
            return column;
        }
    }

    @Override
    public String getObjectTypeName() {
        return "BitmapJoinIndexOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "BJI"; //NOT !10n
    }
}
