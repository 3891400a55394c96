package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;

/**
 * A tablespace of Oracle Database 10g and later.
 */
public class TableSpaceOraclev10g extends TableSpaceOracle {

    /**
     * Built by the TableSpaceOracle factory that a 10g design registers.
     */
    public TableSpaceOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }
}
