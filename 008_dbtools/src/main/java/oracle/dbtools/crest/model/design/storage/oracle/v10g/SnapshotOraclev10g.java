package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.SnapshotOracle;

public class SnapshotOraclev10g extends SnapshotOracle {
}
