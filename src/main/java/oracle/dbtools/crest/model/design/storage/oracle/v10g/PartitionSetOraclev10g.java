/*
 * Gives the 10g storage design a partition set whose array form is typed as PartitionOracle, so
 * callers need no per-element casts.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.oracle.PartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;

/**
 * The partitions of an Oracle Database 10g storage design.
 */
public class PartitionSetOraclev10g extends StorageDesignOracle.PartitionSet {

    public PartitionSetOraclev10g(StorageDesignOraclev10g sd) {
        super(sd);
    }

    @Override
    public PartitionOracle[] toArray() {
        // The array is sized to the element count, so toArray fills it in place. Any element that
        // is not a PartitionOracle makes toArray throw ArrayStoreException.
        return (PartitionOracle[]) elements.toArray(new PartitionOracle[elements.size()]);
    }
}
