package oracle.dbtools.crest.model.design.storage.oracle;

public class PKProxyOracle extends IndexProxyOracle {
}
