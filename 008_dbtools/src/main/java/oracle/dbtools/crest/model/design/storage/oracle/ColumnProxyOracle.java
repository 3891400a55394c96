package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.ColumnProxy;

public class ColumnProxyOracle extends ColumnProxy {
}
