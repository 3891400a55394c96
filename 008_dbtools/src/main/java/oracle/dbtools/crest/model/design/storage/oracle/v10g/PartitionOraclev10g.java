package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.PartitionOracle;

public class PartitionOraclev10g extends PartitionOracle {
}
