package oracle.dbtools.crest.model.design.storage.oracle;

public class TemporaryTablespaceOracle extends AbstractStorageObjectOracle {
}
