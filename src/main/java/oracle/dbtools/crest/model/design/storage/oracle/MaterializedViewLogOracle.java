/*
 * Holds the definition of one materialized view log as a flat record: two table proxies, the
 * logged columns and flags, purge and refresh settings, and physical storage values. Most settings
 * are text. commitSCN is a boolean that starts false, and segment plus the two proxies are
 * references that start null. Only some fields have setters in this class. The type name and id
 * prefix are reported to the base class.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A materialized view log of a table: what it records, how it is purged and refreshed, and its
 * storage. The storage values are kept as text; empty means not given.
 */
public class MaterializedViewLogOracle extends AbstractStorageObjectOracle {

    private TableProxyOracle tableProxy;
    /**
     * Kept as a reference distinct from tableProxy; the two are never compared or linked in this
     * class.
     */
    private TableProxyOracle logTableProxy;
    /**
     * columns and columnNames are two separate text fields, and neither is derived from the other.
     */
    private String columns = "";
    private String columnNames = "";
    /**
     * Each logged flag is a string, and its getter hands back the stored text unchanged, with no
     * parsing into a yes or no value.
     */
    private String pkLogged = "";
    private String rowIDLogged = "";
    private String objectIDLogged = "";
    private String sequenceLogged = "";
    private String newValues = "";
    /**
     * This is the only boolean option. Unlike the text settings it cannot express an unset state,
     * so false covers both no and not given.
     */
    private boolean commitSCN = false;
    /**
     * Purge settings are a type plus three separate expression strings, each read on its own.
     * Nothing here ties a given expression to a given purge type.
     */
    private String purgeType = "";
    private String purgeNextExpression = "";
    private String purgeRIExpression = "";
    private String purgeSWExpression = "";
    private String refreshType = "";
    private String refreshSLName = "";
    /**
     * The tablespace is a plain name string here, not a TableSpaceOracle reference as in the
     * partition classes, so renaming a tablespace object does not change this value.
     */
    private String tablespace = "";
    private SegmentOracle segment;
    private String logging = "";
    private String cache = "";
    /**
     * parallel and degree are two independent strings, and setting one does not change the other.
     */
    private String parallel = "";
    private String degree = "";
    private String bufferPool = "";
    /**
     * Block and extent sizing values are kept as text, so values such as 10 or 64K are stored
     * exactly as given and are never validated or converted here.
     */
    private String percentFree = "";
    private String percentUsed = "";
    private String initrans = "";
    private String initialExtent = "";
    private String nextExtent = "";
    private String minExtent = "";
    private String maxExtent = "";
    private String percentIncrease = "";
    private String freelists = "";
    private String freelistGroups = "";

    public MaterializedViewLogOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public TableProxyOracle getTableProxy() {
        return tableProxy;
    }

    public void setTableProxy(TableProxyOracle tableProxy) {
        this.tableProxy = tableProxy;
    }

    public TableProxyOracle getLogTableProxy() {
        return logTableProxy;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public String getColumnNames() {
        return columnNames;
    }

    public String getPkLogged() {
        return pkLogged;
    }

    public String getRowIDLogged() {
        return rowIDLogged;
    }

    public String getObjectIDLogged() {
        return objectIDLogged;
    }

    public String getSequenceLogged() {
        return sequenceLogged;
    }

    public String getNewValues() {
        return newValues;
    }

    public boolean isCommitSCN() {
        return commitSCN;
    }

    public String getPurgeType() {
        return purgeType;
    }

    public String getPurgeNextExpression() {
        return purgeNextExpression;
    }

    public String getPurgeRIExpression() {
        return purgeRIExpression;
    }

    public String getPurgeSWExpression() {
        return purgeSWExpression;
    }

    public String getRefreshType() {
        return refreshType;
    }

    public void setRefreshType(String refreshType) {
        this.refreshType = refreshType;
    }

    public String getRefreshSLName() {
        return refreshSLName;
    }

    public String getTablespace() {
        return tablespace;
    }

    public void setTablespace(String tablespace) {
        this.tablespace = tablespace;
    }

    public SegmentOracle getSegment() {
        return segment;
    }

    public void setSegment(SegmentOracle segment) {
        this.segment = segment;
    }

    public String getLogging() {
        return logging;
    }

    public void setLogging(String logging) {
        this.logging = logging;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public String getParallel() {
        return parallel;
    }

    public void setParallel(String parallel) {
        this.parallel = parallel;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getBufferPool() {
        return bufferPool;
    }

    public String getPercentFree() {
        return percentFree;
    }

    public String getPercentUsed() {
        return percentUsed;
    }

    public String getInitrans() {
        return initrans;
    }

    public void setInitrans(String initrans) {
        this.initrans = initrans;
    }

    public String getInitialExtent() {
        return initialExtent;
    }

    public String getNextExtent() {
        return nextExtent;
    }

    public String getMinExtent() {
        return minExtent;
    }

    public String getMaxExtent() {
        return maxExtent;
    }

    public String getPercentIncrease() {
        return percentIncrease;
    }

    public String getFreelists() {
        return freelists;
    }

    public String getFreelistGroups() {
        return freelistGroups;
    }

    @Override
    public String getObjectTypeName() {
        return "MaterializedViewLogOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "MVL"; //NOT !10n
    }
}
