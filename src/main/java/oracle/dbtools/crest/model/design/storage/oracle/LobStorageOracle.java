/*
 * Describes the storage of one LOB column: the table it belongs to and, when set, a range or list
 * partition. It also holds the segment name, tablespace and the LOB options as text or int values.
 * It extends StorageClauseOracle rather than the plain storage base, so it also carries the
 * storage clause attributes kept there. All state is set through independent setters, and the
 * class itself does not enforce which of the three owner links is set.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * The storage of a LOB column of a table or of one partition.
 */
public class LobStorageOracle extends StorageClauseOracle {

    /**
     * Owner links of three different types: a table proxy, a PartitionOracle and a
     * ListPartitionOracle. Each starts null and is set separately.
     */
    private TableProxyOracle table;
    private PartitionOracle partition;
    private ListPartitionOracle listPartition;
    /**
     * The column is stored as text, not as an object reference, and defaults to an empty string.
     */
    private String column = "";
    private String lobSegmentName = "";
    private String lobStorageType = "";
    private TableSpaceOracle tableSpace;
    private String storageInRow = "";
    /**
     * Numeric options default to 0 as Java int fields do, so a stored 0 cannot be told apart from
     * a value that was never set.
     */
    private int chunk;
    private int PCTVersion;
    private int freepools;
    private String cache = "";
    private String logging = "";
    /**
     * Compression, its type and duplication are kept as free text, and no check is made on the
     * values stored.
     */
    private String compression = "";
    private String compressionType = "";
    private String duplication = "";

    public LobStorageOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public TableProxyOracle getTable() {
        return table;
    }

    public void setTable(TableProxyOracle table) {
        this.table = table;
    }

    public PartitionOracle getPartition() {
        return partition;
    }

    public void setPartition(PartitionOracle partition) {
        this.partition = partition;
    }

    public void setListPartition(ListPartitionOracle listPartition) {
        this.listPartition = listPartition;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getLobSegmentName() {
        return lobSegmentName;
    }

    public void setLobSegmentName(String lobSegmentName) {
        this.lobSegmentName = lobSegmentName;
    }

    public String getLobStorageType() {
        return lobStorageType;
    }

    public void setLobStorageType(String lobStorageType) {
        this.lobStorageType = lobStorageType;
    }

    public TableSpaceOracle getTableSpace() {
        return tableSpace;
    }

    public void setTableSpace(TableSpaceOracle tableSpace) {
        this.tableSpace = tableSpace;
    }

    public String getStorageInRow() {
        return storageInRow;
    }

    public void setStorageInRow(String storageInRow) {
        this.storageInRow = storageInRow;
    }

    public int getChunk() {
        return chunk;
    }

    public void setChunk(int chunk) {
        this.chunk = chunk;
    }

    public void setPCTVersion(int PCTVersion) {
        this.PCTVersion = PCTVersion;
    }

    public void setFreepools(int freepools) {
        this.freepools = freepools;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public String getLogging() {
        return logging;
    }

    public void setLogging(String logging) {
        this.logging = logging;
    }

    public void setCompression(String compression) {
        this.compression = compression;
    }

    public String getCompressionType() {
        return compressionType;
    }

    public void setCompressionType(String compressionType) {
        this.compressionType = compressionType;
    }

    public void setDuplication(String duplication) {
        this.duplication = duplication;
    }

    @Override
    public String getObjectTypeName() {
        return "LobStorageOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "LOB"; //NOT !10n
    }
}
