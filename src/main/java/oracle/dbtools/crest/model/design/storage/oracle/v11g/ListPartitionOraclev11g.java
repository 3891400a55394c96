/*
 * Adds 11g subpartitions to a 10g list partition: separate hash, list and range subpartition
 * collections, a subpartition count and a list of subpartition tablespaces. Each collection is
 * created on first request, over the matching set of the Oracle storage design, with this
 * partition as parent through the shared subpartitions helper.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObjectCollection;
import oracle.dbtools.crest.model.design.storage.StorageObjectSet;
import oracle.dbtools.crest.model.design.storage.oracle.AbstractStorageObjectOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.ListPartitionOraclev10g;

/**
 * A list partition on Oracle Database 11g and later, which can have subpartitions of any kind.
 */
public class ListPartitionOraclev11g extends ListPartitionOraclev10g {

    /**
     * Each of the three stays null until its getter first runs, and is then kept for the life of
     * this partition.
     */
    private StorageObjectCollection hashSubpartitions;
    private StorageObjectCollection listSubpartitions;
    private StorageObjectCollection rangeSubpartitions;
    /**
     * Starts at zero; nothing in this class checks it against the size of the subpartition
     * collections.
     */
    private int subPartitionsQuantity;

    public ListPartitionOraclev11g(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public void setSubPartitionsQuantity(int subPartitionsQuantity) {
        this.subPartitionsQuantity = subPartitionsQuantity;
    }

    public StorageObjectCollection getHashSubpartitions() {
        if (hashSubpartitions == null) {
            // The cast requires an Oracle storage design; any other design makes the first call
            // throw ClassCastException.
            hashSubpartitions = subpartitions(((StorageDesignOracle) getStorageDesign()).getHashPartitionSet());
        }
        return hashSubpartitions;
    }

    public StorageObjectCollection getListSubpartitions() {
        if (listSubpartitions == null) {
            // List subpartitions come from the list storage template partition set, not from the
            // list partition set.
            listSubpartitions = subpartitions(((StorageDesignOracle) getStorageDesign()).getListStorageTemplatePartitionSet());
        }
        return listSubpartitions;
    }

    public StorageObjectCollection getRangeSubpartitions() {
        if (rangeSubpartitions == null) {
            // Range subpartitions come from the design's general partition set.
            rangeSubpartitions = subpartitions(((StorageDesignOracle) getStorageDesign()).getPartitionSet());
        }
        return rangeSubpartitions;
    }

    /**
     * Builds a collection over the given design set and marks this partition as its parent, typed
     * as AbstractStorageObjectOracle. The setter is given as the string setSubPartitionOf, so the
     * compiler does not check it against the setter's declaration.
     */
    private StorageObjectCollection subpartitions(StorageObjectSet set) {
        StorageObjectCollection c = new StorageObjectCollection(set);
        c.setParent(this);
        c.setClassForParent(AbstractStorageObjectOracle.class);
        c.setSetMethod("setSubPartitionOf"); //NOT !10n
        return c;
    }

    /**
     * The tablespaces of the subpartitions, comma separated.
     */
    private String subPartitionsTableSpaces = "";

    /**
     * Stored as given, without checking the count or format against the subpartitions.
     */
    public void setSubPartitionsTableSpaces(String subPartitionsTableSpaces) {
        this.subPartitionsTableSpaces = subPartitionsTableSpaces;
    }
}
