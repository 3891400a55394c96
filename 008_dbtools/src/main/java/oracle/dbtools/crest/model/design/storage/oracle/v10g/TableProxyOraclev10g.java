package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;

public class TableProxyOraclev10g extends TableProxyOracle {
}
