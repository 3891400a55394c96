package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

public abstract class StorageDesignOracle extends StorageDesign {
}
