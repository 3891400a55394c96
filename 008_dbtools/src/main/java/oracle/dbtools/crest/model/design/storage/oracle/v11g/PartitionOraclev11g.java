package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import oracle.dbtools.crest.model.design.storage.oracle.v10g.PartitionOraclev10g;

public class PartitionOraclev11g extends PartitionOraclev10g {
}
