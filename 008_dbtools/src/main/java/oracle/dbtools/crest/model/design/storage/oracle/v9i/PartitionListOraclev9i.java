package oracle.dbtools.crest.model.design.storage.oracle.v9i;

import oracle.dbtools.crest.model.design.storage.oracle.PartitionListOracle;

public class PartitionListOraclev9i extends PartitionListOracle {
}
