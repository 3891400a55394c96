package oracle.dbtools.crest.model.design.storage.oracle.v9i;

import oracle.dbtools.crest.model.design.storage.oracle.UniqueOracle;

public class UniqueOraclev9i extends UniqueOracle {
}
