package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A supplemental log group of a table: the logged columns (and those logged without NO LOG) and
 * its condition.
 */
public class SupplementalLogGroup extends AbstractStorageObjectOracle {

    /**
     * All three strings start empty, so the getters return null only after a setter was given
     * null.
     */
    private String columns = "";
    private String columnsNoLog = "";
    private String condition = "";

    /**
     * Adds only these strings, the type name and the SLG ID prefix to its base.
     */
    public SupplementalLogGroup(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public String getColumnsNoLog() {
        return columnsNoLog;
    }

    public void setColumnsNoLog(String columnsNoLog) {
        this.columnsNoLog = columnsNoLog;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    @Override
    public String getObjectTypeName() {
        return "SupplementalLogGroup"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "SLG"; //NOT !10n
    }
}
