package oracle.dbtools.crest.model.design.storage.oracle.v12c;

import oracle.dbtools.crest.model.design.storage.oracle.v11g.ColumnProxyOraclev11g;

public class ColumnProxyOraclev12c extends ColumnProxyOraclev11g {
}
