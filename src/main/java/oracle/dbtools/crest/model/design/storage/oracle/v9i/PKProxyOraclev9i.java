package oracle.dbtools.crest.model.design.storage.oracle.v9i;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.PKProxyOracle;

/**
 * Storage properties of a primary key on Oracle9i.
 */
public class PKProxyOraclev9i extends PKProxyOracle {

    /**
     * Built by the PKProxyOracle factory that 9i designs register.
     */
    public PKProxyOraclev9i(StorageDesign storageDesign) {
        super(storageDesign);
    }
}
