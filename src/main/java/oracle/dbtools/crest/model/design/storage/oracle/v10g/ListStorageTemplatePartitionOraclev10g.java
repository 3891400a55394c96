package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.ListStorageTemplatePartitionOracle;

/**
 * A subpartition or subpartition template on Oracle Database 10g and later.
 */
public class ListStorageTemplatePartitionOraclev10g extends ListStorageTemplatePartitionOracle {

    /**
     * This adds no state to ListStorageTemplatePartitionOracle. The subclass only gives 10g
     * designs their own type.
     */
    public ListStorageTemplatePartitionOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }
}
