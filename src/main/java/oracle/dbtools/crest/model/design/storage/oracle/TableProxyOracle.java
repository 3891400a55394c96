/*
 * Extends the generic table proxy with the Oracle physical options of one table, kept as plain
 * fields with accessors. Beyond that state, it reads the wrapped object from getObject to find its
 * table, its base structured type and its keys. It then looks up the matching proxies in the sets
 * of the owning design, which getStorageDesign must return as a StorageDesignOracle, because every
 * lookup casts to that type. The partition and template collections are built lazily on first
 * request and reused afterwards, while the key lists are rebuilt on each call.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.ColumnProxy;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.ProxySet;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObjectCollection;
import oracle.dbtools.crest.model.design.storage.StorageObjectSet;
import oracle.dbtools.crest.model.design.storage.TableProxy;

/**
 * Storage properties of a table on an Oracle database: owner, tablespace, segment, organization,
 * partitioning, clustering and the other physical options.
 */
public class TableProxyOracle extends TableProxy {

    /**
     * Kept as text with a default of NO; isPartitioned is true only for a case-insensitive YES, so
     * NO, an empty string or any other word all count as not partitioned.
     */
    private String partitioned = "NO";
    /**
     * Built on the first getPartitions call and kept; it stays null until then.
     */
    private StorageObjectCollection partitions;
    private StorageObjectCollection listStorageTemplates;
    /**
     * Owner of the table; getSchemaImplementingObject returns this same field.
     */
    private UserOracle user;
    private TableSpaceOracle tableSpace;
    private SegmentOracle segment;
    private String logging = "";
    private String cache = "";
    /**
     * Null until setCluster is called; the clustering columns are held separately, as free text in
     * clusterColumns.
     */
    private ClusterOracle cluster;
    private String clusterColumns = "";
    private String dataSegmentCompression = "";
    private String degree = "";
    private String parallel = "";
    private String IOTMappingTable = "";
    private String iotOverflowLogging = "";
    private SegmentOracle iotOverflowSegment;
    private TableSpaceOracle iotOverflowTablespace;
    /**
     * An int field, so it reads 0 until setIotPctThreshold is called.
     */
    private int iotPctThreshold;
    private String monitoring = "";
    private String organization = "";
    /**
     * Partition list settings, held apart from the lazily built partitions collection.
     */
    private PartitionListOracle partitionList;
    private String parttitionedRowMovement = "";
    private String rowDependency = "";
    private SnapshotOracle snapshot;
    private String storeAs = "";
    private String tempPreserveRows = "";
    private String temporary = "";
    private TemporaryTablespaceOracle temporaryTablespace;
    private String xmlSchemaElement = "";
    private String xmlSchemaUrl = "";

    public TableProxyOracle(StorageDesign storageDesign) {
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

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public ClusterOracle getCluster() {
        return cluster;
    }

    public void setCluster(ClusterOracle cluster) {
        this.cluster = cluster;
    }

    public void setClusterColumns(String clusterColumns) {
        this.clusterColumns = clusterColumns;
    }

    public String getDataSegmentCompression() {
        return dataSegmentCompression;
    }

    public void setDataSegmentCompression(String dataSegmentCompression) {
        this.dataSegmentCompression = dataSegmentCompression;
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

    public void setIOTMappingTable(String IOTMappingTable) {
        this.IOTMappingTable = IOTMappingTable;
    }

    public void setIotOverflowLogging(String iotOverflowLogging) {
        this.iotOverflowLogging = iotOverflowLogging;
    }

    public void setIotOverflowSegment(SegmentOracle iotOverflowSegment) {
        this.iotOverflowSegment = iotOverflowSegment;
    }

    public void setIotOverflowTablespace(TableSpaceOracle iotOverflowTablespace) {
        this.iotOverflowTablespace = iotOverflowTablespace;
    }

    public void setIotPctThreshold(int iotPctThreshold) {
        this.iotPctThreshold = iotPctThreshold;
    }

    public void setMonitoring(String monitoring) {
        this.monitoring = monitoring;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public PartitionListOracle getPartitionList() {
        return partitionList;
    }

    public void setPartitionList(PartitionListOracle partitionList) {
        this.partitionList = partitionList;
    }

    public void setParttitionedRowMovement(String parttitionedRowMovement) {
        this.parttitionedRowMovement = parttitionedRowMovement;
    }

    public void setRowDependency(String rowDependency) {
        this.rowDependency = rowDependency;
    }

    public SnapshotOracle getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(SnapshotOracle snapshot) {
        this.snapshot = snapshot;
    }

    public void setStoreAs(String storeAs) {
        this.storeAs = storeAs;
    }

    public String getTempPreserveRows() {
        return tempPreserveRows;
    }

    public void setTempPreserveRows(String tempPreserveRows) {
        this.tempPreserveRows = tempPreserveRows;
    }

    public String getTemporary() {
        return temporary;
    }

    public void setTemporary(String temporary) {
        this.temporary = temporary;
    }

    public void setTemporaryTablespace(TemporaryTablespaceOracle temporaryTablespace) {
        this.temporaryTablespace = temporaryTablespace;
    }

    public void setXmlSchemaElement(String xmlSchemaElement) {
        this.xmlSchemaElement = xmlSchemaElement;
    }

    public void setXmlSchemaUrl(String xmlSchemaUrl) {
        this.xmlSchemaUrl = xmlSchemaUrl;
    }

    public void setPartitioned(String partitioned) {
        this.partitioned = partitioned;
    }

    public boolean isPartitioned() {
        // The comparison is called on the literal, so a null value gives false instead of
        // throwing; yes, Yes and YES all give true.
        return "YES".equalsIgnoreCase(partitioned); //NOT !10n
    }

    public Table getTable() {
        // Null when the proxied object is not a Table, and also when it is null, because
        // instanceof is false for null.
        return getObject() instanceof Table ? (Table) getObject() : null;
    }

    /**
     * The structured type the table is based on, or null.
     */
    public StructuredType getBasedOnStructuredType() {
        // Works for any ContainerWithKeyObject, not only a Table; any other object gives null.
        return getObject() instanceof ContainerWithKeyObject ? ((ContainerWithKeyObject) getObject()).getBasedOnStructuredType() : null;
    }

    @Override
    public Object getSchemaImplementingObject() {
        // The schema is the owning user, so this is null until setUser is called.
        return user;
    }

    @Override
    protected StorageObjectSet getTriggerSet() {
        // Triggers come from the Oracle design's trigger set; the cast throws ClassCastException
        // if the design is of another type.
        return ((StorageDesignOracle) getStorageDesign()).getTriggerSet();
    }

    /**
     * The partitions of the table.
     */
    public StorageObjectCollection getPartitions() {
        // On the first call, builds the collection over the design's partition set, makes this
        // proxy its parent with TableProxyOracle as the parent class, and records
        // setPartOfStorageTable as its set method. Later calls return that same instance.
        if (partitions == null) {
            partitions = new StorageObjectCollection(((StorageDesignOracle) getStorageDesign()).getPartitionSet());
            partitions.setParent(this);
            partitions.setClassForParent(TableProxyOracle.class);
            partitions.setSetMethod("setPartOfStorageTable"); //NOT !10n
        }
        return partitions;
    }

    /**
     * The subpartition templates of the table.
     */
    public StorageObjectCollection getListStorageTemplates() {
        // Uses the same lazy pattern as getPartitions, but over the list storage template
        // partition set, with the same parent class and set method name.
        if (listStorageTemplates == null) {
            listStorageTemplates = new StorageObjectCollection(((StorageDesignOracle) getStorageDesign()).getListStorageTemplatePartitionSet());
            listStorageTemplates.setParent(this);
            listStorageTemplates.setClassForParent(TableProxyOracle.class);
            listStorageTemplates.setSetMethod("setPartOfStorageTable"); //NOT !10n
        }
        return listStorageTemplates;
    }

    /**
     * The proxies of the table's indexes (keys that are not constraints).
     */
    public List<IndexProxyOracle> getIndexes() {
        // With both flags false, getKeyProxies keeps only the keys that are not primary, not
        // unique and not foreign.
        return getKeyProxies(((StorageDesignOracle) getStorageDesign()).getIndexProxySet(), false, false);
    }

    public List<IndexProxyOracle> getPrimaryKeys() {
        // The pk flag is tested first, so the uk argument does not matter here; the keys are found
        // in the primary key proxy set.
        return getKeyProxies(((StorageDesignOracle) getStorageDesign()).getPKProxySet(), true, false);
    }

    public List<IndexProxyOracle> getUniqueKeys() {
        // uk=true with pk=false selects the keys whose isUnique is true, looked up in the unique
        // set.
        return getKeyProxies(((StorageDesignOracle) getStorageDesign()).getUniqueSet(), false, true);
    }

    /**
     * Walks the keys of the proxied object in their order, keeps those that match the flags, and
     * maps each one to its proxy in the given set. pk takes precedence over uk when both are true.
     * An object that is not a key container gives an empty list, never null.
     */
    private List<IndexProxyOracle> getKeyProxies(ProxySet set, boolean pk, boolean uk) {
        List<IndexProxyOracle> list = new ArrayList<IndexProxyOracle>();
        if (getObject() instanceof ContainerWithKeyObject) {
            for (KeyObject key : ((ContainerWithKeyObject) getObject()).getKeys()) {
                // Example: with both flags false, a key that is only a foreign key gives !(false
                // || false || true) = false and is left out, while a plain index key gives !(false
                // || false || false) = true and is kept.
                boolean match = pk ? key.isPK() : uk ? key.isUnique() : !(key.isPK() || key.isUnique() || key.isFK());
                if (match) {
                    IndexProxyOracle proxy = (IndexProxyOracle) set.getProxy(key);
                    // A missing proxy is skipped, so the returned list never holds null entries.
                    if (proxy != null) {
                        list.add(proxy);
                    }
                }
            }
        }
        return list;
    }

    /**
     * The storage properties of a table level check constraint of this table.
     */
    public TableCheckConstraintOracle getTableConstraint(TableLevelConstraint constraint) {
        // Returns the proxy that the design's table check constraint set holds for the given
        // constraint, cast to TableCheckConstraintOracle; nothing here checks that the constraint
        // belongs to this table.
        return (TableCheckConstraintOracle) ((StorageDesignOracle) getStorageDesign()).getTableCheckConstraintSet().getProxy(constraint);
    }

    @Override
    public String getObjectTypeName() {
        return "TableProxyOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "TPO"; //NOT !10n
    }

    // index-organized table: prefix compression and the column after which columns go to the overflow
    private int iotCompress;
    /**
     * A column proxy rather than a column name; it stays null until setIotIncluding is called.
     */
    private ColumnProxy iotIncluding;

    public void setIotCompress(int iotCompress) {
        this.iotCompress = iotCompress;
    }

    public void setIotIncluding(ColumnProxy iotIncluding) {
        this.iotIncluding = iotIncluding;
    }
}
