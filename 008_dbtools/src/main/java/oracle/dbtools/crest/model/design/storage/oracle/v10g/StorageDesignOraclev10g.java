package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;

public class StorageDesignOraclev10g extends StorageDesignOracle {
}
