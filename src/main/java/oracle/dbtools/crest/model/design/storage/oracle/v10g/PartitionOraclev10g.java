package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionOracle;

/**
 * A range partition on Oracle Database 10g and later.
 */
public class PartitionOraclev10g extends PartitionOracle {

    /**
     * Built by the PartitionOracle factory of a 10g design; 11g and later designs register
     * PartitionOraclev11g in its place.
     */
    public PartitionOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }
}
