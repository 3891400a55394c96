package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import java.util.function.Function;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObjectFactorySet;

/**
 * The LOB items of the hash partitions of index organized tables.
 */
public class IndexHashPartitionLobItemSetOraclev10g extends StorageObjectFactorySet {

    public IndexHashPartitionLobItemSetOraclev10g(StorageDesignOraclev10g sd) {
        // "IndexLobItem" is a fixed key and is not translated. The cast makes the constructor
        // reference the factory that takes a StorageDesign, and the set calls it to create each
        // item.
        super(sd, IndexHashPartitionLobItemOraclev10g.class, "IndexLobItem", //NOT !10n
                (Function<StorageDesign, IndexHashPartitionLobItemOraclev10g>) IndexHashPartitionLobItemOraclev10g::new);
    }
}
