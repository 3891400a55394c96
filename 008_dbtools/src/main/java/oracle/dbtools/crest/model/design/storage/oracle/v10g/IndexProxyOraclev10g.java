package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.IndexProxyOracle;

public class IndexProxyOraclev10g extends IndexProxyOracle {
}
