package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageObjectSet;

public class PartitionSetOraclev10g extends StorageObjectSet {
}
