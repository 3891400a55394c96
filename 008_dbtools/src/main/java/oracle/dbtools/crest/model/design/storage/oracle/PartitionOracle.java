package oracle.dbtools.crest.model.design.storage.oracle;

public class PartitionOracle extends AbstractStorageObjectOracle {
}
