package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.IndexGlobalPartitionOracle;

public class IndexGlobalPartitionOraclev10g extends IndexGlobalPartitionOracle {
}
