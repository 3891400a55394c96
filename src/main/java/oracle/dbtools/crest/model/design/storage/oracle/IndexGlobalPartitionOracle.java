/*
 * Represents one global partition of an index: its position among the partitions, its upper bound
 * values as one string, its tablespace, segment and logging setting, and a back reference to the
 * partitions list that holds it.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A global partition of an index with its upper bound values.
 */
public class IndexGlobalPartitionOracle extends AbstractStorageObjectOracle {

    private IndexGlobalPartitionsListOracle indexGlobalPartList;
    /**
     * Defaults to 0. Duplicate or negative values are not rejected, so callers must assign
     * distinct positions to get an ordering.
     */
    private int position;
    /**
     * The bound values stay a single string, kept exactly as given and empty at first.
     */
    private String valueList = "";
    private TableSpaceOracle tableSpace;
    private SegmentOracle segment;
    private String logging = "";

    public IndexGlobalPartitionOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public void setIndexGlobalPartList(IndexGlobalPartitionsListOracle indexGlobalPartList) {
        this.indexGlobalPartList = indexGlobalPartList;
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

    @Override
    public String getObjectTypeName() {
        return "IndexGlobalPartitionOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "IGP"; //NOT !10n
    }
}
