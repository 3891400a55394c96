package oracle.dbtools.crest.model.design.storage.oracle;

public class SegmentOracle extends AbstractStorageObjectOracle {
}
