package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageObject;

public abstract class AbstractStorageObjectOracle extends StorageObject {
}
