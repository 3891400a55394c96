package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.ListStorageTemplatePartitionOracle;

public class ListStorageTemplatePartitionOraclev10g extends ListStorageTemplatePartitionOracle {
}
