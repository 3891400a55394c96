/*
 * Holds one list subpartition or subpartition template entry: its value list, tablespace and
 * compression text. It also keeps back-links to the table it belongs to and to the object it
 * subdivides. Only plain fields and accessors live here, and the two back-links have setters
 * alone, so code outside this class wires them in.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A subpartition of a partition, or a subpartition template of a table, with its values.
 */
public class ListStorageTemplatePartitionOracle extends AbstractStorageObjectOracle {

    private String valueList = "";
    private TableSpaceOracle tablespace;
    private String dataSegmentCompression = "";
    private TableProxyOracle partOfStorageTable;
    /**
     * Typed as the common base class so the parent can be any storage object of that family.
     * PartitionOracle.getListPartitions names setSubPartitionOf as its collection's set method
     * with AbstractStorageObjectOracle as the parent class, which matches this setter's parameter
     * type.
     */
    private AbstractStorageObjectOracle subPartitionOf;

    public ListStorageTemplatePartitionOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public String getValueList() {
        return valueList;
    }

    public void setValueList(String valueList) {
        this.valueList = valueList;
    }

    public TableSpaceOracle getTablespace() {
        return tablespace;
    }

    public void setTablespace(TableSpaceOracle tablespace) {
        this.tablespace = tablespace;
    }

    public String getDataSegmentCompression() {
        return dataSegmentCompression;
    }

    public void setDataSegmentCompression(String dataSegmentCompression) {
        this.dataSegmentCompression = dataSegmentCompression;
    }

    public void setPartOfStorageTable(TableProxyOracle partOfStorageTable) {
        this.partOfStorageTable = partOfStorageTable;
    }

    public void setSubPartitionOf(AbstractStorageObjectOracle subPartitionOf) {
        this.subPartitionOf = subPartitionOf;
    }

    @Override
    public String getObjectTypeName() {
        return "ListStorageTemplatePartitionOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "LSTP"; //NOT !10n
    }
}
