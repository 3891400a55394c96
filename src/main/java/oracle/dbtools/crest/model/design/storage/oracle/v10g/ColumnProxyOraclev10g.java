package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.ColumnProxyOraclev9i;

/**
 * Storage properties of a column on Oracle Database 10g and later.
 */
public class ColumnProxyOraclev10g extends ColumnProxyOraclev9i {

    private boolean virtual = false;

    public ColumnProxyOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }

    /**
     * False unless the column is virtual. New instances start false.
     */
    public boolean isVirtual() {
        return virtual;
    }
}
