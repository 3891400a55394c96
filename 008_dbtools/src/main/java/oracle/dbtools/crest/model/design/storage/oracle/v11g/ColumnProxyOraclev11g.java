package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import oracle.dbtools.crest.model.design.storage.oracle.v10g.ColumnProxyOraclev10g;

public class ColumnProxyOraclev11g extends ColumnProxyOraclev10g {
}
