package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageObjectSet;

public class StructuredTypeProxySetOracle extends StorageObjectSet {
}
