package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.IndexGlobalPartitionsListOracle;

public class IndexGlobalPartitionsListOraclev10g extends IndexGlobalPartitionsListOracle {
}
