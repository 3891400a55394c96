/*
 * Holds the index storage options of Oracle Database 10g on top of the 9i index proxy: a batch
 * size, several string-valued options and a uniqueness test read from the underlying relational
 * index. Only sorted rows and invisible can be set here; batch size, compute statistics and online
 * are read-only in this class.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.IndexProxyOraclev9i;

/**
 * Storage properties of an index on Oracle Database 10g and later.
 */
public class IndexProxyOraclev10g extends IndexProxyOraclev9i {

    /**
     * Starts at 1000 for every new proxy; no setter is declared in this class.
     */
    private int batchSize = 1000;
    private String computeStatistics = "";
    private String online = "";
    private String sortedRows = "";
    private String invisible = "";

    public IndexProxyOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public int getBatchSize() {
        return batchSize;
    }

    public String getComputeStatistics() {
        return computeStatistics;
    }

    public String getOnline() {
        return online;
    }

    public String getSortedRows() {
        return sortedRows;
    }

    public void setSortedRows(String sortedRows) {
        this.sortedRows = sortedRows;
    }

    public String getInvisible() {
        return invisible;
    }

    public void setInvisible(String invisible) {
        this.invisible = invisible;
    }

    /**
     * True for a unique index.
     */
    public boolean isUnique() {
        // Returns false when no relational index is attached, and checks for null before each call
        // on the index. A plain unique index state counts as unique even when the index itself
        // does not report unique.
        return getIndex() != null && (getIndex().isUnique() || Index.UNIQUE_PLAIN_INDEX.equals(getIndex().getIndexState()));
    }
}
