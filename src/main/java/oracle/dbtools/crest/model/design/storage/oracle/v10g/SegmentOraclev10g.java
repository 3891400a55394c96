package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.SegmentOracle;

/**
 * Segment attributes on Oracle Database 10g and later.
 */
public class SegmentOraclev10g extends SegmentOracle {

    /**
     * Built by the SegmentOracle factory that a 10g design registers.
     */
    public SegmentOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }
}
