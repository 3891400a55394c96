package oracle.dbtools.crest.model.design.storage.oracle;

public class TableCheckConstraintOracle extends AbstractStorageObjectOracle {
}
