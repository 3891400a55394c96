package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * Segment attributes of a table, index or LOB: transactions and free space, with the storage
 * clause. Numbers that are 0 (or empty) are left to the database.
 */
public class SegmentOracle extends StorageClauseOracle {

    private TableSpaceOracle tableSpace;
    /**
     * These four numbers start at 0, the value that leaves the setting to the database, and all
     * take part in sameAttributes.
     */
    private int initrans;
    private int maxTrans;
    private int PCTFree;
    private int PCTUsed;

    public SegmentOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public TableSpaceOracle getTableSpace() {
        return tableSpace;
    }

    public void setTableSpace(TableSpaceOracle tableSpace) {
        this.tableSpace = tableSpace;
    }

    public int getInitrans() {
        return initrans;
    }

    public void setInitrans(int initrans) {
        this.initrans = initrans;
    }

    public int getMaxTrans() {
        return maxTrans;
    }

    public void setMaxTrans(int maxTrans) {
        this.maxTrans = maxTrans;
    }

    public int getPCTFree() {
        return PCTFree;
    }

    public void setPCTFree(int PCTFree) {
        this.PCTFree = PCTFree;
    }

    public int getPCTUsed() {
        return PCTUsed;
    }

    public void setPCTUsed(int PCTUsed) {
        this.PCTUsed = PCTUsed;
    }

    @Override
    public String getObjectTypeName() {
        return "SegmentOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "SEG"; //NOT !10n
    }

    /**
     * True when the other segment has the same tablespace, transaction, free space and extent
     * attributes.
     */
    public boolean sameAttributes(SegmentOracle other) {
        // A null other is never equal. Tablespaces are compared by reference, so two segments
        // match only when they point to the same tablespace object, or both to none; the storage
        // clause fields are compared last.
        return other != null && tableSpace == other.tableSpace && initrans == other.initrans && maxTrans == other.maxTrans
                && PCTFree == other.PCTFree && PCTUsed == other.PCTUsed && sameStorageClause(other);
    }
}
