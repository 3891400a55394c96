package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.LobStorageOracle;

/**
 * LOB storage on Oracle Database 11g and later.
 */
public class LobStorageOraclev11g extends LobStorageOracle {

    /**
     * Built by the LobStorageOracle factory that 11g and later designs register.
     */
    public LobStorageOraclev11g(StorageDesign storageDesign) {
        super(storageDesign);
    }
}
