package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.HashPartitionLobItemOracle;

/**
 * The tablespace of a LOB column in one hash partition of an index organized table.
 */
public class IndexHashPartitionLobItemOraclev10g extends HashPartitionLobItemOracle {

    /**
     * The hash partition that owns this LOB item. It stays null until assigned.
     */
    private IndexHashPartitionOraclev10g indexHashPartition;

    public IndexHashPartitionLobItemOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public IndexHashPartitionOraclev10g getIndexHashPartition() {
        return indexHashPartition;
    }
}
