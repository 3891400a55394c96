package oracle.dbtools.crest.model.design.storage.oracle.v9i;

import oracle.dbtools.crest.model.design.storage.oracle.IndexProxyOracle;

public class IndexProxyOraclev9i extends IndexProxyOracle {
}
