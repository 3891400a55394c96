package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.SegmentOracle;

public class SegmentOraclev10g extends SegmentOracle {
}
