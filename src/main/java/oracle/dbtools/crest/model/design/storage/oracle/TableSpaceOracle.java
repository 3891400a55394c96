package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A tablespace of an Oracle database.
 */
public class TableSpaceOracle extends AbstractStorageObjectOracle {

    /**
     * Adds only the type name and the TS ID prefix to its base.
     */
    public TableSpaceOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    @Override
    public String getObjectTypeName() {
        return "TableSpaceOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "TS"; //NOT !10n
    }
}
