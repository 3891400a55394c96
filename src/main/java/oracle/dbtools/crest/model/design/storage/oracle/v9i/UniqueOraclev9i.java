package oracle.dbtools.crest.model.design.storage.oracle.v9i;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.UniqueOracle;

/**
 * Storage properties of a unique key on Oracle9i.
 */
public class UniqueOraclev9i extends UniqueOracle {

    /**
     * Only passes the storage design to UniqueOracle. No properties of its own are added here.
     */
    public UniqueOraclev9i(StorageDesign storageDesign) {
        super(storageDesign);
    }
}
