package oracle.dbtools.crest.model.design.storage.oracle;

public class IndexGlobalPartitionsListOracle extends AbstractStorageObjectOracle {
}
