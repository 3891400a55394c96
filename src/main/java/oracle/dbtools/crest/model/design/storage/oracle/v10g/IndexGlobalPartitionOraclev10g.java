package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.IndexGlobalPartitionOracle;

/**
 * A global index partition on Oracle Database 10g and later.
 */
public class IndexGlobalPartitionOraclev10g extends IndexGlobalPartitionOracle {

    /**
     * This adds no state to IndexGlobalPartitionOracle. The subclass only gives 10g designs their
     * own partition type.
     */
    public IndexGlobalPartitionOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }
}
