package oracle.dbtools.crest.model.design.storage.oracle;

public class ClusterOracle extends AbstractStorageObjectOracle {
}
