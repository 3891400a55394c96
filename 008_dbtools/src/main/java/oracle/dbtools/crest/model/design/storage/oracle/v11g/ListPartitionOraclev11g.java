package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import oracle.dbtools.crest.model.design.storage.oracle.v10g.ListPartitionOraclev10g;

public class ListPartitionOraclev11g extends ListPartitionOraclev10g {
}
