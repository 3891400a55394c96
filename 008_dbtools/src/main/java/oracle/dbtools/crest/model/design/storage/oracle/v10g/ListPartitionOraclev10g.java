package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.ListPartitionOracle;

public class ListPartitionOraclev10g extends ListPartitionOracle {
}
