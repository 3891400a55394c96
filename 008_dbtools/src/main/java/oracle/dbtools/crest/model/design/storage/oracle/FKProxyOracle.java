package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.RelationalObjectProxy;

public class FKProxyOracle extends RelationalObjectProxy {
}
