package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.IndexProxy;

public class IndexProxyOracle extends IndexProxy {
}
