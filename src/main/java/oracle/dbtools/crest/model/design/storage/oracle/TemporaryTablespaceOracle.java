package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A temporary tablespace of an Oracle database.
 */
public class TemporaryTablespaceOracle extends AbstractStorageObjectOracle {

    /**
     * Adds only the type name and the TTS ID prefix, distinct from the TS of ordinary tablespaces.
     */
    public TemporaryTablespaceOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    @Override
    public String getObjectTypeName() {
        return "TemporaryTablespaceOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "TTS"; //NOT !10n
    }
}
