package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import oracle.dbtools.crest.model.design.storage.oracle.v10g.TableProxyOraclev10g;

public class TableProxyOraclev11g extends TableProxyOraclev10g {
}
