package oracle.dbtools.crest.imports.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.crest.imports.metadata.base.DBMExtractionHandler;
import oracle.dbtools.crest.model.UpdatableStatus;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.util.logging.ImportLogger;

/**
 * Imports database objects into a design: lists the objects of schemas, then runs the object
 * handlers over the selected ones. The database's version decides the storage design (site) the
 * objects are imported into; whether the DBA dictionary views may be read is asked once.
 */
public abstract class AbstractDBMExtractionHandler {

    /**
     * Static, so one value is shared by every handler.
     */
    private static boolean allSelected = true;

    protected Design design;
    protected DBMExtractionHandler versionHandler;

    /**
     * Whether the dba_ dictionary views are read instead of the all_ views.
     */
    public boolean dbaUser = false;

    private int limit = 0;
    private int offset = 0;
    private long allObjects = 0;
    private long allProcessed = 0;
    private boolean parseQueriesAfterImport = true;
    private UpdatableStatus updatableStatus;

    public AbstractDBMExtractionHandler(Design design) {
        this.design = design;
    }

    /**
     * Reads the database's version and whether the DBA views can be read.
     */
    public void init(Connection conn) {
        versionHandler = new DBMExtractionHandler(conn);
        // Decided once here. Every later object listing reads this flag to pick the dba_ or all_
        // view.
        dbaUser = versionHandler.hasDbaAccess(conn);
    }

    /**
     * Whether objects listed from a schema start out selected for import.
     */
    public static boolean isAllSelected() {
        return allSelected;
    }

    /**
     * The major version of the database, 0 when it cannot be read.
     */
    public static int getOracleVersionInt(Connection conn) {
        try {
            // Any failure reading the metadata gives 0 rather than an exception.
            return conn.getMetaData().getDatabaseMajorVersion();
        } catch (Exception e) {
            return 0;
        }
    }

    public double getDBVersion() {
        // 0 before init has run.
        return versionHandler == null ? 0 : versionHandler.getDBVersion();
    }

    public boolean hasDbaAccess(Connection conn) {
        // False before init has run.
        return versionHandler != null && versionHandler.hasDbaAccess(conn);
    }

    public boolean hasDbaAccess(Connection conn, List<String> names) {
        return versionHandler != null && versionHandler.hasDbaAccess(conn, names);
    }

    /**
     * The site of the design matching the database's version.
     */
    public abstract RDBMSSite getRDBMSSite();

    /**
     * Creates the object handlers.
     */
    public abstract void getMOHObjects();

    /**
     * The objects of the type in the given schemas (DBObjects naming schemas).
     */
    public abstract List<DBObject> getDBObjects(Connection conn, List schemas, String type) throws Exception;

    /**
     * Imports the selected objects into the design.
     */
    public abstract void generateDesign(Connection conn, List objects, ImportLogger importLog) throws Exception;

    public Design getDesign() {
        return design;
    }

    public RelationalDesign getRelationalDesign() {
        return design == null ? null : design.getRelationalDesign();
    }

    public StorageDesign getStorageDesign() {
        RelationalDesign rd = getRelationalDesign();
        return rd == null ? null : rd.getStorageDesign(getRDBMSSite());
    }

    /**
     * The query limited to the page set by setOffset and setLimit; the query itself without a
     * limit.
     */
    public String getPaginatedQuery(String sql) {
        // A limit of zero or less means no paging, and the offset is then ignored.
        if (limit <= 0) {
            return sql;
        }
        // Example: limit 50 with offset 100 appends " OFFSET 100 ROWS FETCH NEXT 50 ROWS ONLY".
        // This needs a database that accepts the row limiting clause.
        return sql + " OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY"; //NOT !10n
    }

    /**
     * The names of the schema's objects of the given dictionary type, read from the ALL_OBJECTS
     * (or DBA_OBJECTS) view.
     */
    protected List<DBObject> getObjectsOfType(Connection conn, List schemas, String type, String objectType) throws Exception {
        List<DBObject> list = new ArrayList<DBObject>();
        String sql = "select owner, object_name from " + (dbaUser ? "dba_objects" : "all_objects") //NOT !10n
                + " where owner = ? and object_type = ? order by object_name"; //NOT !10n
        // The same statement runs once per schema, so the page applies to each schema separately.
        // A limit of 50 over three schemas can give 150 rows.
        sql = getPaginatedQuery(sql);
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            for (Object o : schemas) {
                // Entries may be DBObjects or any value whose string form is the schema name. A
                // null entry becomes the text "null".
                String schema = o instanceof DBObject ? ((DBObject) o).getSchema() : String.valueOf(o);
                ps.setString(1, schema);
                ps.setString(2, objectType);
                // Each result set is closed before the next schema reuses the statement.
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Column 2 is the object name and column 1 the owner. The stored type is
                        // the caller's type, not the dictionary object type.
                        list.add(new DBObject(isAllSelected(), rs.getString(2), type, rs.getString(1)));
                    }
                }
            }
        } finally {
            // Closes the statement even when a query fails.
            Closeables.close(ps);
        }
        return list;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public long getAllObjects() {
        return allObjects;
    }

    public void setAllObjects(long allObjects) {
        this.allObjects = allObjects;
    }

    public long getAllProcessed() {
        return allProcessed;
    }

    public void setAllProcessed(long allProcessed) {
        this.allProcessed = allProcessed;
    }

    /**
     * The status that reports progress; one that nobody watches when none was set.
     */
    public UpdatableStatus getUpdatableStatus() {
        if (updatableStatus == null) {
            // Created lazily, so setting null makes the next call start a fresh status.
            updatableStatus = new UpdatableStatus();
        }
        return updatableStatus;
    }

    public void setUpdatableStatus(UpdatableStatus updatableStatus) {
        this.updatableStatus = updatableStatus;
    }

    public void setParseQueriesAfterImport(boolean parseQueriesAfterImport) {
        this.parseQueriesAfterImport = parseQueriesAfterImport;
    }

    public boolean isPartitions() {
        // False when there is no design.
        return design != null && design.getSettings().isImportPartitions();
    }

    public boolean isTriggers() {
        return design != null && design.getSettings().isImportTriggers();
    }

    public boolean isSpatialProperties() {
        return design != null && design.getSettings().isImportSpatialProperties();
    }

    public boolean isSecondaryTables() {
        return design != null && design.getSettings().isImportSecondaryTables();
    }
}
