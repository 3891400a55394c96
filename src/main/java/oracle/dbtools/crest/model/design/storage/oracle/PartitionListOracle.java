/*
 * Describes how a table is partitioned: the owning table proxy, the partition type, key columns,
 * hash partition count and tablespaces, and the same kind of settings for subpartitions.
 * ListPartitionOracle and PartitionOracle point back to an object of this class through their
 * partitionList field. All members are plain fields with accessors, plus the type name and id
 * prefix reported to the base class.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * The partitioning of a table: partition type and key columns, and the subpartitioning of its
 * partitions. Column lists hold column ids separated by commas.
 */
public class PartitionListOracle extends AbstractStorageObjectOracle {

    private TableProxyOracle table;
    private String partitionType = "";
    private String columnList = "";
    /**
     * The hash partition count is an int that stays 0 until set. The tablespace list for those
     * partitions is separate text, and nothing here checks that its entry count matches the count.
     */
    private int hashPQuantity;
    private String hashPTableSpaces = "";
    /**
     * Subpartition settings mirror the partition ones: a type string, a column id list and a
     * quantity. All of them are independent of the partition-level values above.
     */
    private String subpartitionType = "";
    private String subPartitionsColumnList = "";
    private int subPartitionsQuantity;

    public PartitionListOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public TableProxyOracle getTable() {
        return table;
    }

    public void setTable(TableProxyOracle table) {
        this.table = table;
    }

    public String getPartitionType() {
        return partitionType;
    }

    public void setPartitionType(String partitionType) {
        this.partitionType = partitionType;
    }

    public String getColumnList() {
        return columnList;
    }

    public void setColumnList(String columnList) {
        this.columnList = columnList;
    }

    public int getHashPQuantity() {
        return hashPQuantity;
    }

    public void setHashPQuantity(int hashPQuantity) {
        this.hashPQuantity = hashPQuantity;
    }

    public String getHashPTableSpaces() {
        return hashPTableSpaces;
    }

    public void setHashPTableSpaces(String hashPTableSpaces) {
        this.hashPTableSpaces = hashPTableSpaces;
    }

    public String getSubpartitionType() {
        return subpartitionType;
    }

    public void setSubpartitionType(String subpartitionType) {
        this.subpartitionType = subpartitionType;
    }

    public String getSubPartitionsColumnList() {
        return subPartitionsColumnList;
    }

    public void setSubPartitionsColumnList(String subPartitionsColumnList) {
        this.subPartitionsColumnList = subPartitionsColumnList;
    }

    public void setSubPartitionsQuantity(int subPartitionsQuantity) {
        this.subPartitionsQuantity = subPartitionsQuantity;
    }

    @Override
    public String getObjectTypeName() {
        return "PartitionListOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "PL"; //NOT !10n
    }
}
