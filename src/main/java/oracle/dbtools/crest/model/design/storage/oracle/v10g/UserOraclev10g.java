package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.UserOracle;

/**
 * A database user of an Oracle storage design.
 */
public class UserOraclev10g extends UserOracle {

    /**
     * Passes the storage design to UserOracle and adds no state of its own.
     */
    public UserOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }
}
