package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.HashPartitionOracle;

/**
 * A hash partition on Oracle Database 10g and later.
 */
public class HashPartitionOraclev10g extends HashPartitionOracle {

    /**
     * This adds no state to HashPartitionOracle. The subclass only gives 10g designs their own
     * partition type.
     */
    public HashPartitionOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }
}
