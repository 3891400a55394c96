/*
 * Holds one partition of a table: its position and bounding values, tablespace, segment and text
 * options, and two lazily built subpartition collections, one hash and one list. Each collection
 * is created on the first call to its getter from a set owned by StorageDesignOracle, so
 * getStorageDesign must return that subclass. Each collection records this partition as its parent
 * and names setSubPartitionOf as its set method. A subpartition tablespace list is kept as text
 * beside the collections.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObjectCollection;

/**
 * A range or list partition of a table, with the values bounding it and its subpartitions.
 */
public class PartitionOracle extends AbstractStorageObjectOracle {

    /**
     * Both collections start null and are only created inside their getters, so code in this class
     * should call getPartitions or getListPartitions rather than read these fields directly.
     */
    private StorageObjectCollection partitions;
    private StorageObjectCollection listPartitions;
    private PartitionListOracle partitionList;
    /**
     * The order of the partition within its partitioning, 0 until set. Nothing here renumbers
     * other partitions when it changes.
     */
    private int position;
    private String valueList = "";
    private TableSpaceOracle tableSpace;
    private SegmentOracle segment;
    private String logging = "";
    private String dataSegmentCompression = "";
    private int subPartitionsQuantity;
    private TableProxyOracle partOfStorageTable;
    private AbstractStorageObjectOracle subPartitionOf;

    public PartitionOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public PartitionListOracle getPartitionList() {
        return partitionList;
    }

    public void setPartitionList(PartitionListOracle partitionList) {
        this.partitionList = partitionList;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getValueList() {
        return valueList;
    }

    public void setValueList(String valueList) {
        this.valueList = valueList;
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

    public String getDataSegmentCompression() {
        return dataSegmentCompression;
    }

    public void setDataSegmentCompression(String dataSegmentCompression) {
        this.dataSegmentCompression = dataSegmentCompression;
    }

    public void setSubPartitionsQuantity(int subPartitionsQuantity) {
        this.subPartitionsQuantity = subPartitionsQuantity;
    }

    public void setPartOfStorageTable(TableProxyOracle partOfStorageTable) {
        this.partOfStorageTable = partOfStorageTable;
    }

    public void setSubPartitionOf(AbstractStorageObjectOracle subPartitionOf) {
        this.subPartitionOf = subPartitionOf;
    }

    /**
     * The hash subpartitions of the partition.
     */
    public StorageObjectCollection getPartitions() {
        if (partitions == null) {
            // The cast requires the design to be a StorageDesignOracle; any other StorageDesign
            // throws ClassCastException here on the first call.
            partitions = new StorageObjectCollection(((StorageDesignOracle) getStorageDesign()).getHashPartitionSet());
            // Parent, parent class and set method are all configured before the collection is
            // returned. The method name must match a setter that takes
            // AbstractStorageObjectOracle, as setSubPartitionOf does in this class and in
            // ListStorageTemplatePartitionOracle.
            partitions.setParent(this);
            partitions.setClassForParent(AbstractStorageObjectOracle.class);
            partitions.setSetMethod("setSubPartitionOf"); //NOT !10n
        }
        return partitions;
    }

    /**
     * The list subpartitions of the partition.
     */
    public StorageObjectCollection getListPartitions() {
        if (listPartitions == null) {
            // Same lazy set-up as getPartitions, but drawing on the design's list storage template
            // partition set instead.
            listPartitions = new StorageObjectCollection(((StorageDesignOracle) getStorageDesign()).getListStorageTemplatePartitionSet());
            listPartitions.setParent(this);
            listPartitions.setClassForParent(AbstractStorageObjectOracle.class);
            listPartitions.setSetMethod("setSubPartitionOf"); //NOT !10n
        }
        return listPartitions;
    }

    @Override
    public String getObjectTypeName() {
        return "PartitionOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "PART"; //NOT !10n
    }

    /**
     * The tablespaces of the subpartitions, comma separated.
     */
    private String subPartitionsTableSpaces = "";

    public void setSubPartitionsTableSpaces(String subPartitionsTableSpaces) {
        this.subPartitionsTableSpaces = subPartitionsTableSpaces;
    }
}
