package oracle.dbtools.crest.model.design.storage.oracle;

public class HashPartitionOracle extends AbstractStorageObjectOracle {
}
