package oracle.dbtools.crest.model.design.storage.oracle.v20c;

import oracle.dbtools.crest.model.design.storage.oracle.v12cr2.StorageDesignOraclev12cR2;

public class StorageDesignOraclev20c extends StorageDesignOraclev12cR2 {
}
