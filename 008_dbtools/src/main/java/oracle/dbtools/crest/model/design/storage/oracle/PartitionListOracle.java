package oracle.dbtools.crest.model.design.storage.oracle;

public class PartitionListOracle extends AbstractStorageObjectOracle {
}
