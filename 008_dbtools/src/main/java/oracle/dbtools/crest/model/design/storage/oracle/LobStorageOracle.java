package oracle.dbtools.crest.model.design.storage.oracle;

public class LobStorageOracle extends AbstractStorageObjectOracle {
}
