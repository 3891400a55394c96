package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * Segment attributes and storage clause of a table, index or LOB: transactions, free space and
 * extents. Numbers that are 0 (or empty) are left to the database.
 */
public class SegmentOracle extends AbstractStorageObjectOracle {

    private TableSpaceOracle tableSpace;
    private int initrans;
    private int maxTrans;
    private int PCTFree;
    private int PCTUsed;
    private String SCBufferPool = "";
    private int SCFreeLists;
    private int SCFreelistGroups;
    private long SCInitialExtent;
    private String SCMaxExtents = "";
    private int SCMinExtents;
    private long SCNextExtent;
    private int SCPctIncrease;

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

    public String getSCBufferPool() {
        return SCBufferPool;
    }

    public void setSCBufferPool(String SCBufferPool) {
        this.SCBufferPool = SCBufferPool;
    }

    public int getSCFreeLists() {
        return SCFreeLists;
    }

    public void setSCFreeLists(int SCFreeLists) {
        this.SCFreeLists = SCFreeLists;
    }

    public int getSCFreelistGroups() {
        return SCFreelistGroups;
    }

    public void setSCFreelistGroups(int SCFreelistGroups) {
        this.SCFreelistGroups = SCFreelistGroups;
    }

    public long getSCInitialExtent() {
        return SCInitialExtent;
    }

    public void setSCInitialExtent(long SCInitialExtent) {
        this.SCInitialExtent = SCInitialExtent;
    }

    public String getSCMaxExtents() {
        return SCMaxExtents;
    }

    public void setSCMaxExtents(String SCMaxExtents) {
        this.SCMaxExtents = SCMaxExtents;
    }

    public int getSCMinExtents() {
        return SCMinExtents;
    }

    public void setSCMinExtents(int SCMinExtents) {
        this.SCMinExtents = SCMinExtents;
    }

    public long getSCNextExtent() {
        return SCNextExtent;
    }

    public void setSCNextExtent(long SCNextExtent) {
        this.SCNextExtent = SCNextExtent;
    }

    public int getSCPctIncrease() {
        return SCPctIncrease;
    }

    public void setSCPctIncrease(int SCPctIncrease) {
        this.SCPctIncrease = SCPctIncrease;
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
        return other != null && tableSpace == other.tableSpace && initrans == other.initrans && maxTrans == other.maxTrans
                && PCTFree == other.PCTFree && PCTUsed == other.PCTUsed && SCBufferPool.equals(other.SCBufferPool)
                && SCFreeLists == other.SCFreeLists && SCFreelistGroups == other.SCFreelistGroups
                && SCInitialExtent == other.SCInitialExtent && SCMaxExtents.equals(other.SCMaxExtents)
                && SCMinExtents == other.SCMinExtents && SCNextExtent == other.SCNextExtent && SCPctIncrease == other.SCPctIncrease;
    }
}
