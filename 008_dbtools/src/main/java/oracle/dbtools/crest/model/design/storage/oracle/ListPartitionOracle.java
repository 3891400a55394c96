package oracle.dbtools.crest.model.design.storage.oracle;

public class ListPartitionOracle extends AbstractStorageObjectOracle {
}
