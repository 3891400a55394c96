/*
 * Holds the Oracle storage settings of an index: owner, tablespaces, segment, logging,
 * compression, type and domain parameters, bitmap and partitioning flags, parallel settings, and
 * links to a bitmap join index and a global partitions list. Nearly every member is a plain field
 * with a getter and setter. The one piece of logic is getGlobalPartitions, which builds its
 * collection lazily over the index global partition set of the storage design. It casts that
 * design to StorageDesignOracle, so the proxy must belong to an Oracle storage design before it is
 * called.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.storage.IndexProxy;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObjectCollection;

/**
 * Storage properties of an index on an Oracle database: owner, tablespace, segment, type,
 * compression and partitioning.
 */
public class IndexProxyOracle extends IndexProxy {

    /**
     * The value sortedRows holds for a reverse key index.
     */
    public static final String REVERSE = "REVERSE";
    private StorageObjectCollection globalPartitions;
    private UserOracle user;
    private TableSpaceOracle tableSpace;
    private SegmentOracle segment;
    private String logging = "";
    /**
     * Defaults to 0 and is stored without any range check.
     */
    private int compress;
    private String indexType = "";
    private String indexDomainParameters = "";
    private BitmapJoinIndexOracle bitmapJoinIndex;
    private boolean bitmapIndex = false;
    /**
     * partitioned is a flag and indexPartitioned a separate string; they are set independently and
     * can disagree.
     */
    private boolean partitioned = false;
    private String indexPartitioned = "";
    private IndexGlobalPartitionsListOracle indexGlobalPartitionsList;
    private String hashSubPartitionsTableSpaces = "";
    private String degree = "";
    private String parallel = "";
    /**
     * Starts as NO, unlike the other string settings, which start empty.
     */
    private String nonLeaf = "NO";
    /**
     * A tablespace kept separately from tableSpace, with its own getter and setter.
     */
    private TableSpaceOracle workTablespace;

    public IndexProxyOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public UserOracle getUser() {
        return user;
    }

    public void setUser(UserOracle user) {
        this.user = user;
    }

    public TableSpaceOracle getTableSpace() {
        return tableSpace;
    }

    public void setTableSpace(TableSpaceOracle tableSpace) {
        this.tableSpace = tableSpace;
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

    public int getCompress() {
        return compress;
    }

    public void setCompress(int compress) {
        this.compress = compress;
    }

    public String getIndexType() {
        return indexType;
    }

    public void setIndexType(String indexType) {
        this.indexType = indexType;
    }

    public String getIndexDomainParameters() {
        return indexDomainParameters;
    }

    public void setIndexDomainParameters(String indexDomainParameters) {
        this.indexDomainParameters = indexDomainParameters;
    }

    public BitmapJoinIndexOracle getBitmapJoinIndex() {
        return bitmapJoinIndex;
    }

    public void setBitmapJoinIndex(BitmapJoinIndexOracle bitmapJoinIndex) {
        this.bitmapJoinIndex = bitmapJoinIndex;
    }

    public boolean getBitmapIndex() {
        return bitmapIndex;
    }

    public void setBitmapIndex(boolean bitmapIndex) {
        this.bitmapIndex = bitmapIndex;
    }

    public boolean isPartitioned() {
        return partitioned;
    }

    public void setPartitioned(boolean partitioned) {
        this.partitioned = partitioned;
    }

    public String getIndexPartitioned() {
        return indexPartitioned;
    }

    public void setIndexPartitioned(String indexPartitioned) {
        this.indexPartitioned = indexPartitioned;
    }

    public IndexGlobalPartitionsListOracle getIndexGlobalPartitionsList() {
        return indexGlobalPartitionsList;
    }

    public void setIndexGlobalPartitionsList(IndexGlobalPartitionsListOracle indexGlobalPartitionsList) {
        this.indexGlobalPartitionsList = indexGlobalPartitionsList;
    }

    public String getHashSubPartitionsTableSpaces() {
        return hashSubPartitionsTableSpaces;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getParallel() {
        return parallel;
    }

    public void setParallel(String parallel) {
        this.parallel = parallel;
    }

    public String getNonLeaf() {
        return nonLeaf;
    }

    public void setNonLeaf(String nonLeaf) {
        this.nonLeaf = nonLeaf;
    }

    public TableSpaceOracle getWorkTablespace() {
        return workTablespace;
    }

    public void setWorkTablespace(TableSpaceOracle workTablespace) {
        this.workTablespace = workTablespace;
    }

    public Index getIndex() {
        // Null when the proxied object is missing or is not a relational Index.
        return getObject() instanceof Index ? (Index) getObject() : null;
    }

    /**
     * The global partitions of the index.
     */
    public StorageObjectCollection getGlobalPartitions() {
        // Built on the first call and cached, so every later call returns the same collection.
        if (globalPartitions == null) {
            // Throws ClassCastException if this proxy's storage design is not a
            // StorageDesignOracle.
            globalPartitions = new StorageObjectCollection(((StorageDesignOracle) getStorageDesign()).getIndexGlobalPartitionSet());
            // The parent is set once, when the collection is created.
            globalPartitions.setParent(this);
        }
        return globalPartitions;
    }

    @Override
    public String getObjectTypeName() {
        return "IndexProxyOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "IPO"; //NOT !10n
    }

    /**
     * REVERSE for a reverse key index, empty otherwise.
     */
    private String sortedRows = "";

    /**
     * Field initialisers run before the constructor body whatever their position in the class, so
     * this is empty until setSortedRows runs.
     */
    public String getSortedRows() {
        return sortedRows;
    }

    public void setSortedRows(String sortedRows) {
        this.sortedRows = sortedRows;
    }
}
