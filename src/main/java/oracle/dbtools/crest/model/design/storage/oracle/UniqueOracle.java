package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * Storage properties of a unique key on an Oracle database.
 */
public class UniqueOracle extends KeyProxyOracle {

    public UniqueOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    @Override
    public String getObjectTypeName() {
        return "UniqueOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        // Ids of unique-key storage objects start with this prefix. It is a fixed key and is not
        // translated.
        return "UKP"; //NOT !10n
    }
}
