package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.HashPartitionLobItemOracle;

public class IndexHashPartitionLobItemOraclev10g extends HashPartitionLobItemOracle {
}
