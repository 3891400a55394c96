package oracle.dbtools.crest.model.design.storage.oracle.v9i;

import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;

public class ColumnProxyOraclev9i extends ColumnProxyOracle {
}
