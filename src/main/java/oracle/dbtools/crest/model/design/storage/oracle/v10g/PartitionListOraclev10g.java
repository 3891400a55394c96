package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionListOracle;

/**
 * Table partitioning on Oracle Database 10g and later.
 */
public class PartitionListOraclev10g extends PartitionListOracle {

    /**
     * This adds no state to PartitionListOracle. The subclass only gives 10g designs their own
     * partitioning type.
     */
    public PartitionListOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }
}
