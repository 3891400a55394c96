/*
 * Records how one local index is stored inside one partition of its table: the index, the
 * partition object and its name, two tablespaces, a segment and several text options. The
 * partition is held as the general StorageObject type, so any partition kind of the storage design
 * can be attached. Values are filled by setters and read back by getters, and the class adds only
 * its type name and id prefix for the base class.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;

/**
 * The storage of a local index in one partition of its table.
 */
public class LocalIndexProperties extends AbstractStorageObjectOracle {

    private IndexProxyOracle index;
    /**
     * Kept as StorageObject rather than PartitionOracle, so callers must cast it before using
     * partition-specific members. partitionName is stored separately as text and is not derived
     * from this object.
     */
    private StorageObject partition;
    private String partitionName = "";
    private TableSpaceOracle tableSpace;
    /**
     * A second tablespace held apart from tableSpace; both are independent references, and either
     * may be null.
     */
    private TableSpaceOracle workTablespace;
    private SegmentOracle segment;
    private String logging = "";
    private String keyCompress = "";
    private String layerType = "";
    private String hashSubPartitionsTableSpaces = "";

    public LocalIndexProperties(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public IndexProxyOracle getIndex() {
        return index;
    }

    public void setIndex(IndexProxyOracle index) {
        this.index = index;
    }

    public StorageObject getPartition() {
        return partition;
    }

    public void setPartition(StorageObject partition) {
        this.partition = partition;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }

    public TableSpaceOracle getTableSpace() {
        return tableSpace;
    }

    public void setTableSpace(TableSpaceOracle tableSpace) {
        this.tableSpace = tableSpace;
    }

    public TableSpaceOracle getWorkTablespace() {
        return workTablespace;
    }

    public void setWorkTablespace(TableSpaceOracle workTablespace) {
        this.workTablespace = workTablespace;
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

    public String getKeyCompress() {
        return keyCompress;
    }

    public void setKeyCompress(String keyCompress) {
        this.keyCompress = keyCompress;
    }

    public String getLayerType() {
        return layerType;
    }

    public void setLayerType(String layerType) {
        this.layerType = layerType;
    }

    public String getHashSubPartitionsTableSpaces() {
        return hashSubPartitionsTableSpaces;
    }

    @Override
    public String getObjectTypeName() {
        return "LocalIndexProperties"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "LIP"; //NOT !10n
    }
}
