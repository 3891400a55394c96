package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.ListPartitionOracle;

/**
 * A list partition on Oracle Database 10g and later.
 */
public class ListPartitionOraclev10g extends ListPartitionOracle {

    /**
     * This adds no state to ListPartitionOracle. The subclass only gives 10g designs their own
     * partition type.
     */
    public ListPartitionOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }
}
