package oracle.dbtools.crest.model.design.storage.oracle;

public class QuotaItemOracle extends AbstractStorageObjectOracle {
}
