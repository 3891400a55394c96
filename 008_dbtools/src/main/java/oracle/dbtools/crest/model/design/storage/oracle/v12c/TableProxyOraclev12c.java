package oracle.dbtools.crest.model.design.storage.oracle.v12c;

import oracle.dbtools.crest.model.design.storage.oracle.v11g.TableProxyOraclev11g;

public class TableProxyOraclev12c extends TableProxyOraclev11g {
}
