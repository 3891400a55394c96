package oracle.dbtools.crest.model.design.storage.oracle.v9i;

import oracle.dbtools.crest.model.design.storage.oracle.PKProxyOracle;

public class PKProxyOraclev9i extends PKProxyOracle {
}
