package oracle.dbtools.crest.model.design.storage.oracle;

public class LocalIndexProperties extends AbstractStorageObjectOracle {
}
