package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import oracle.dbtools.crest.model.design.storage.oracle.v10g.PartitionListOraclev10g;

public class PartitionListOraclev11g extends PartitionListOraclev10g {
}
