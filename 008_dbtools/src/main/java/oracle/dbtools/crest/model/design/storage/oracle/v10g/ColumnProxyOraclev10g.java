package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;

public class ColumnProxyOraclev10g extends ColumnProxyOracle {
}
