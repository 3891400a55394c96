/*
 * Holds the design-time settings of a materialized view as plain properties. These are references
 * to the table proxies it is implemented by and may be prebuilt on, build, refresh and rewrite
 * options as strings, and the owner, tablespaces and parallel and cache settings of its storage.
 * Instances are made through the SnapshotOracle::new constructor reference that the storage design
 * registers. Each setter simply replaces the stored value with no checks. String properties start
 * as "" and references start as null, so an unset option reads as empty text while an unset table,
 * user or tablespace reads as null.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A materialized view: its query (from the implemented table), build and refresh options and the
 * table it is implemented by.
 */
public class SnapshotOracle extends AbstractStorageObjectOracle {

    /**
     * Read back through getImplementedTable, not a getter named after the field; null until
     * setImplementedTableProxy is called.
     */
    private TableProxyOracle implementedTableProxy;
    /**
     * A separate reference from implementedTableProxy, so the two may point at different table
     * proxies; null until set.
     */
    private TableProxyOracle onPrebuildTable;
    private String useIndex = "";
    /**
     * Starts false; only its setter changes it in this class.
     */
    private boolean refreshQueryProcessed = false;
    private String action = "";
    private String build = "";
    private String defaultSegment = "";
    private String forUpdate = "";
    private String nextDate = "";
    private String startDate = "";
    private String queryRewrite = "";
    private String refresh = "";
    private String refreshType = "";
    private String rollbackSegmentName = "";
    private String segmentType = "";
    private String with = "";

    /**
     * The single StorageDesign argument matches the Function<StorageDesign, SnapshotOracle> shape
     * that the storage design registers and calls to make snapshots.
     */
    public SnapshotOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public void setImplementedTableProxy(TableProxyOracle implementedTableProxy) {
        this.implementedTableProxy = implementedTableProxy;
    }

    public TableProxyOracle getOnPrebuildTable() {
        return onPrebuildTable;
    }

    public void setOnPrebuildTable(TableProxyOracle onPrebuildTable) {
        this.onPrebuildTable = onPrebuildTable;
    }

    public String getUseIndex() {
        return useIndex;
    }

    public void setUseIndex(String useIndex) {
        this.useIndex = useIndex;
    }

    public boolean isRefreshQueryProcessed() {
        return refreshQueryProcessed;
    }

    public void setRefreshQueryProcessed(boolean refreshQueryProcessed) {
        this.refreshQueryProcessed = refreshQueryProcessed;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public void setDefaultSegment(String defaultSegment) {
        this.defaultSegment = defaultSegment;
    }

    public void setForUpdate(String forUpdate) {
        this.forUpdate = forUpdate;
    }

    public void setNextDate(String nextDate) {
        this.nextDate = nextDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setQueryRewrite(String queryRewrite) {
        this.queryRewrite = queryRewrite;
    }

    public void setRefresh(String refresh) {
        this.refresh = refresh;
    }

    public String getRefreshType() {
        return refreshType;
    }

    public void setRefreshType(String refreshType) {
        this.refreshType = refreshType;
    }

    public void setRollbackSegmentName(String rollbackSegmentName) {
        this.rollbackSegmentName = rollbackSegmentName;
    }

    public void setSegmentType(String segmentType) {
        this.segmentType = segmentType;
    }

    public void setWith(String with) {
        this.with = with;
    }

    /**
     * The table proxy the materialized view is implemented by.
     */
    public TableProxyOracle getImplementedTable() {
        return implementedTableProxy;
    }

    @Override
    public String getObjectTypeName() {
        // Fixed type name handed to the framework, kept untranslated.
        return "SnapshotOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        // Fixed two-letter prefix for the ids of this kind of object, kept untranslated.
        return "SN"; //NOT !10n
    }

    // storage of the materialized view's container table and its index
    private UserOracle user;
    private TableSpaceOracle tablespace;
    private TableSpaceOracle indexTablespace;
    /**
     * Name kept exactly as its setter spells it; starts as "".
     */
    private String paralelClause = "";
    private String cache = "";
    /**
     * Primitive, so it reads 0 until setDegree is called, unlike the string options, which start
     * as "".
     */
    private int degree;

    public UserOracle getUser() {
        return user;
    }

    public void setUser(UserOracle user) {
        this.user = user;
    }

    public TableSpaceOracle getTablespace() {
        return tablespace;
    }

    public void setTablespace(TableSpaceOracle tablespace) {
        this.tablespace = tablespace;
    }

    public void setIndexTablespace(TableSpaceOracle indexTablespace) {
        this.indexTablespace = indexTablespace;
    }

    public void setParalelClause(String paralelClause) {
        this.paralelClause = paralelClause;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }
}
