package oracle.dbtools.crest.model.design.storage.oracle.v10g;

public class IndexHashPartitionOraclev10g extends HashPartitionOraclev10g {
}
