package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;

/**
 * A hash partition of an index, with the tablespace of its overflow segment.
 */
public class IndexHashPartitionOraclev10g extends HashPartitionOraclev10g {

    /**
     * The tablespace of this partition's overflow segment. It stays null until set.
     */
    private TableSpaceOracle overflowTableSpace;

    public IndexHashPartitionOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public TableSpaceOracle getOverflowTableSpace() {
        return overflowTableSpace;
    }
}
