package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import oracle.dbtools.crest.model.design.storage.oracle.LobStorageOracle;

public class LobStorageOraclev11g extends LobStorageOracle {
}
