package oracle.dbtools.crest.model.design.storage.oracle.v20c;

import oracle.dbtools.crest.model.design.storage.oracle.v12c.TableProxyOraclev12c;

public class TableProxyOraclev20c extends TableProxyOraclev12c {
}
