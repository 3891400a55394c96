/*
 * Keeps the storage-clause values shared by the storage objects that extend this class. Buffer
 * pool and maximum extents are text; free lists, free list groups, minimum extents and percent
 * increase are int; initial and next extents are long. Subclasses read and write them through the
 * plain getters and setters. They use sameStorageClause to tell whether two objects carry
 * identical storage-clause values.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A storage object with a storage clause: buffer pool, free lists and extents.
 */
public abstract class StorageClauseOracle extends AbstractStorageObjectOracle {

    private String SCBufferPool = "";
    private int SCFreeLists;
    private int SCFreelistGroups;
    /**
     * The extent sizes are long and the counts are int; all numeric values start at 0 until set.
     */
    private long SCInitialExtent;
    /**
     * Text rather than a number, unlike the minimum extents; starts as "".
     */
    private String SCMaxExtents = "";
    private int SCMinExtents;
    private long SCNextExtent;
    private int SCPctIncrease;

    protected StorageClauseOracle(StorageDesign storageDesign) {
        super(storageDesign);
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

    /**
     * True when the other object has the same storage clause.
     */
    protected boolean sameStorageClause(StorageClauseOracle other) {
        // Compares all eight fields, the strings with equals and the numbers with ==, so two
        // freshly made objects match. other must not be null, and this object's buffer pool and
        // max extents must be non-null or equals throws; a null only in other just gives false.
        // Example: both with initial extent 65536 but next extents 0 and 8192 give false.
        return SCBufferPool.equals(other.SCBufferPool) && SCFreeLists == other.SCFreeLists
                && SCFreelistGroups == other.SCFreelistGroups && SCInitialExtent == other.SCInitialExtent
                && SCMaxExtents.equals(other.SCMaxExtents) && SCMinExtents == other.SCMinExtents
                && SCNextExtent == other.SCNextExtent && SCPctIncrease == other.SCPctIncrease;
    }
}
