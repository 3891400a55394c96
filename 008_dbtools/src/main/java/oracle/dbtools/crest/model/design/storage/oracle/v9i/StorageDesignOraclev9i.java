package oracle.dbtools.crest.model.design.storage.oracle.v9i;

import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;

public class StorageDesignOraclev9i extends StorageDesignOracle {
}
