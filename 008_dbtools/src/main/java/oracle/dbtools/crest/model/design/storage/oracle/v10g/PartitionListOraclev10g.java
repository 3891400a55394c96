package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.PartitionListOracle;

public class PartitionListOraclev10g extends PartitionListOracle {
}
