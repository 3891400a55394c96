package oracle.dbtools.crest.model.design.storage.oracle;

public class ClusterColumnOracle extends AbstractStorageObjectOracle {
}
