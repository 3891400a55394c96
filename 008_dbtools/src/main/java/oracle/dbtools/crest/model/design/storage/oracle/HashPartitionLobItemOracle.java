package oracle.dbtools.crest.model.design.storage.oracle;

public class HashPartitionLobItemOracle extends AbstractStorageObjectOracle {
}
