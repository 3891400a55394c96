/*
 * Extends Oracle table partitioning with one setting for the subpartition storage template, which
 * is kept as text.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v9i;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionListOracle;

/**
 * Table partitioning on Oracle9i.
 */
public class PartitionListOraclev9i extends PartitionListOracle {

    /**
     * This is empty until setUseSubpartStorageTemplate is called; the setter stores the string
     * without checking it.
     */
    private String useSubpartStorageTemplate = "";

    public PartitionListOraclev9i(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public void setUseSubpartStorageTemplate(String useSubpartStorageTemplate) {
        this.useSubpartStorageTemplate = useSubpartStorageTemplate;
    }
}
