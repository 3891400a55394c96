/*
 * Holds the blockchain settings of a table's storage, on top of everything TableProxyOraclev12c
 * keeps; each setter stores its value as given.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v20c;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.TableProxyOraclev12c;

/**
 * Storage properties of a table on Oracle Database 21c and later: blockchain tables.
 */
public class TableProxyOraclev20c extends TableProxyOraclev12c {

    /**
     * Until a setter is called, the defaults describe a table that is not a blockchain table: the
     * flags are false and the strings are empty.
     */
    private boolean blockChainTable = false;
    private String blockChainHashAlgorithm = "";
    /**
     * The retention days are kept as text, so the setter stores any string it gets without
     * checking that it is a number.
     */
    private String rowDeleteRetentionDays = "";
    private boolean rowDeleteRetentionLock = false;
    private String tableDropRetentionDays = "";

    public TableProxyOraclev20c(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public void setBlockChainTable(boolean blockChainTable) {
        this.blockChainTable = blockChainTable;
    }

    public void setBlockChainHashAlgorithm(String blockChainHashAlgorithm) {
        this.blockChainHashAlgorithm = blockChainHashAlgorithm;
    }

    public void setRowDeleteRetentionDays(String rowDeleteRetentionDays) {
        this.rowDeleteRetentionDays = rowDeleteRetentionDays;
    }

    public void setRowDeleteRetentionLock(boolean rowDeleteRetentionLock) {
        this.rowDeleteRetentionLock = rowDeleteRetentionLock;
    }

    public void setTableDropRetentionDays(String tableDropRetentionDays) {
        this.tableDropRetentionDays = tableDropRetentionDays;
    }
}
