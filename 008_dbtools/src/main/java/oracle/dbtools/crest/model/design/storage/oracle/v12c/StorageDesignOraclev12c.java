package oracle.dbtools.crest.model.design.storage.oracle.v12c;

import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;

public class StorageDesignOraclev12c extends StorageDesignOraclev11g {
}
