package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * Storage properties of a primary key on an Oracle database.
 */
public class PKProxyOracle extends KeyProxyOracle {

    public PKProxyOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    /**
     * Only the type name and id prefix differ from KeyProxyOracle; all other behaviour is
     * inherited.
     */
    @Override
    public String getObjectTypeName() {
        return "PKProxyOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "PKP"; //NOT !10n
    }
}
