package oracle.dbtools.crest.model.design.storage.oracle;

public class MaterializedViewLogOracle extends AbstractStorageObjectOracle {
}
