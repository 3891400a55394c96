package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.HashPartitionOracle;

public class HashPartitionOraclev10g extends HashPartitionOracle {
}
