package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.TableProxy;

public class TableProxyOracle extends TableProxy {
}
