/*
 * Adds range subpartitions of Oracle Database 11g to a 10g range partition. The collection is
 * created on first request over the design's partition set, with this partition as parent.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObjectCollection;
import oracle.dbtools.crest.model.design.storage.oracle.AbstractStorageObjectOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.PartitionOraclev10g;

/**
 * A range partition on Oracle Database 11g and later, which can have range subpartitions.
 */
public class PartitionOraclev11g extends PartitionOraclev10g {

    private StorageObjectCollection rangeSubpartitions;

    public PartitionOraclev11g(StorageDesign storageDesign) {
        super(storageDesign);
    }

    /**
     * Created once on first call, then reused. The setup matches the list partition's helper: same
     * parent class and the same setter name, which is given as a string and so is not checked by
     * the compiler.
     */
    public StorageObjectCollection getRangeSubpartitions() {
        if (rangeSubpartitions == null) {
            // The cast requires a StorageDesignOracle; any other design makes the first call throw
            // ClassCastException.
            rangeSubpartitions = new StorageObjectCollection(((StorageDesignOracle) getStorageDesign()).getPartitionSet());
            rangeSubpartitions.setParent(this);
            rangeSubpartitions.setClassForParent(AbstractStorageObjectOracle.class);
            rangeSubpartitions.setSetMethod("setSubPartitionOf"); //NOT !10n
        }
        return rangeSubpartitions;
    }
}
