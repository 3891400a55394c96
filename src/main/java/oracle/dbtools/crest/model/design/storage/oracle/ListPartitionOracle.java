/*
 * Holds the settings of one list partition as plain fields with getters and setters. It links to
 * the partitioning that owns it through partitionList and is ordered within that partitioning by
 * position. Beyond these fields it only reports its type name and id prefix to the storage design
 * base class it extends. Callers build it with a StorageDesign and then fill in the fields in any
 * order.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A list partition of a table with its values.
 */
public class ListPartitionOracle extends AbstractStorageObjectOracle {

    private PartitionListOracle partitionList;
    private int position;
    /**
     * Text fields start as empty strings rather than null, so their getters return "" until a
     * setter runs. Reference fields such as tablespace and segment stay null until they are set.
     */
    private String columns = "";
    private TableSpaceOracle tablespace;
    private SegmentOracle segment;
    private String logging = "";
    private String dataSegmentCompression = "";

    public ListPartitionOracle(StorageDesign storageDesign) {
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

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public TableSpaceOracle getTablespace() {
        return tablespace;
    }

    public void setTablespace(TableSpaceOracle tablespace) {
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

    public String getDataSegmentCompression() {
        return dataSegmentCompression;
    }

    public void setDataSegmentCompression(String dataSegmentCompression) {
        this.dataSegmentCompression = dataSegmentCompression;
    }

    @Override
    public String getObjectTypeName() {
        return "ListPartitionOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "LP"; //NOT !10n
    }
}
