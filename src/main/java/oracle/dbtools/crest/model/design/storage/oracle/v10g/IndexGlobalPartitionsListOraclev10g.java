/*
 * Extends the global index partition list with hash partitioning settings for the 10g model: a
 * partition count and tablespace text, both stored exactly as given.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.IndexGlobalPartitionsListOracle;

/**
 * Global index partitioning on Oracle Database 10g and later, which can be by hash.
 */
public class IndexGlobalPartitionsListOraclev10g extends IndexGlobalPartitionsListOracle {

    /**
     * An int field, so it is 0 until set; the setter stores any int unchanged.
     */
    private int hashPQuantity;
    /**
     * All the tablespaces are held in one string that starts empty; this class neither splits nor
     * parses it.
     */
    private String hashPTableSpaces = "";
    private String IOTOverflowHashPTS = "";

    public IndexGlobalPartitionsListOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public int getHashPQuantity() {
        return hashPQuantity;
    }

    public void setHashPQuantity(int hashPQuantity) {
        this.hashPQuantity = hashPQuantity;
    }

    public String getHashPTableSpaces() {
        return hashPTableSpaces;
    }

    public void setHashPTableSpaces(String hashPTableSpaces) {
        this.hashPTableSpaces = hashPTableSpaces;
    }

    public String getIOTOverflowHashPTS() {
        return IOTOverflowHashPTS;
    }
}
