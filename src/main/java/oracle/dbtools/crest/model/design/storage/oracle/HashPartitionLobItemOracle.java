/*
 * Records the tablespace of one LOB column within a single partition. That partition can be a hash
 * partition, a range partition or a list template partition, each held in its own field. Setting
 * one does not clear the others, so several of them can be set at once.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.ColumnProxy;
import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * The tablespace of a LOB column in one partition.
 */
public class HashPartitionLobItemOracle extends AbstractStorageObjectOracle {

    /**
     * Typed as the general ColumnProxy, so a column proxy of any subclass is accepted.
     */
    private ColumnProxy lobColumn;
    private TableSpaceOracle tableSpace;
    private HashPartitionOracle hashPartition;
    /**
     * The three partition references are written only through setters and are never read in this
     * class.
     */
    private PartitionOracle rangePartition;
    private ListStorageTemplatePartitionOracle listTemplatePartition;

    public HashPartitionLobItemOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public ColumnProxy getLobColumn() {
        return lobColumn;
    }

    public void setLobColumn(ColumnProxy lobColumn) {
        this.lobColumn = lobColumn;
    }

    public TableSpaceOracle getTableSpace() {
        return tableSpace;
    }

    public void setTableSpace(TableSpaceOracle tableSpace) {
        this.tableSpace = tableSpace;
    }

    public void setHashPartition(HashPartitionOracle hashPartition) {
        this.hashPartition = hashPartition;
    }

    public void setRangePartition(PartitionOracle rangePartition) {
        this.rangePartition = rangePartition;
    }

    public void setListTemplatePartition(ListStorageTemplatePartitionOracle listTemplatePartition) {
        this.listTemplatePartition = listTemplatePartition;
    }

    @Override
    public String getObjectTypeName() {
        return "HashPartitionLobItemOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "HPLI"; //NOT !10n
    }
}
