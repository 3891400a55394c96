package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;

public class StorageDesignOraclev11g extends StorageDesignOraclev10g {
}
