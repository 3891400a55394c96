package oracle.dbtools.crest.model.design.storage.oracle.v12cr2;

import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;

public class StorageDesignOraclev12cR2 extends StorageDesignOraclev12c {
}
