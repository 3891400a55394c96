/*
 * A mutable holder for size statistics. Every setter returns this, so calls can be chained, for
 * example setRows(n, all).setDataSize(s). Every field stays 0 or false until it is set.
 */
package oracle.ml;

/**
 * Size statistics of a collection or index.
 */
public class StatisticsCarrier {
    private long numRows = 0;
    /**
     * False means numRows counts only a sample and not the whole collection.
     */
    private boolean allRows = false;
    private long dataSize = 0;
    private long storageSize = 0;
    /**
     * Kept as an int, while the other sizes are longs.
     */
    private int blockSize = 0;
    private long numExtents = 0;

    /**
     * Sets the row count; allRows tells whether it is exact.
     */
    public StatisticsCarrier setRows(long numRows, boolean allRows) {
        this.numRows = numRows;
        this.allRows = allRows;
        return this;
    }

    public long getNumRows() {
        return numRows;
    }

    public boolean isAllRows() {
        return allRows;
    }

    public StatisticsCarrier setDataSize(long dataSize) {
        this.dataSize = dataSize;
        return this;
    }

    public long getDataSize() {
        return dataSize;
    }

    public StatisticsCarrier setStorageSize(long storageSize) {
        this.storageSize = storageSize;
        return this;
    }

    public long getStorageSize() {
        return storageSize;
    }

    public StatisticsCarrier setBlockSize(int blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public StatisticsCarrier setNumExtents(long numExtents) {
        this.numExtents = numExtents;
        return this;
    }

    public long getNumExtents() {
        return numExtents;
    }
}
