/*
 * Represents a hash partition of a table, or a hash subpartition of another object, along with the
 * partition list it belongs to, its tablespace and the table it partitions.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A hash partition of a table, or a hash subpartition of a partition.
 */
public class HashPartitionOracle extends AbstractStorageObjectOracle {

    private PartitionListOracle partitionList;
    private TableSpaceOracle tableSpace;
    /**
     * partOfStorageTable and subPartitionOf are set independently; nothing here keeps them
     * consistent.
     */
    private TableProxyOracle partOfStorageTable;
    /**
     * Typed as the common Oracle base, so any Oracle storage object can be recorded as the parent.
     */
    private AbstractStorageObjectOracle subPartitionOf;

    public HashPartitionOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public PartitionListOracle getPartitionList() {
        return partitionList;
    }

    public void setPartitionList(PartitionListOracle partitionList) {
        this.partitionList = partitionList;
    }

    public TableSpaceOracle getTableSpace() {
        return tableSpace;
    }

    public void setTableSpace(TableSpaceOracle tableSpace) {
        this.tableSpace = tableSpace;
    }

    public void setPartOfStorageTable(TableProxyOracle partOfStorageTable) {
        this.partOfStorageTable = partOfStorageTable;
    }

    public void setSubPartitionOf(AbstractStorageObjectOracle subPartitionOf) {
        this.subPartitionOf = subPartitionOf;
    }

    @Override
    public String getObjectTypeName() {
        return "HashPartitionOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "HP"; //NOT !10n
    }
}
