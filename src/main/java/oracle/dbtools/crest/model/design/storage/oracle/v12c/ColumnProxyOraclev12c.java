/*
 * Adds the default on null and invisible options of Oracle Database 12c to the 11g column proxy,
 * each a string with a getter and setter.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v12c;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.ColumnProxyOraclev11g;

/**
 * Storage properties of a column on Oracle Database 12c and later.
 */
public class ColumnProxyOraclev12c extends ColumnProxyOraclev11g {

    /**
     * Both start as empty strings, and setters store any value, null included.
     */
    private String defaultOnNull = "";
    private String invisible = "";

    public ColumnProxyOraclev12c(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public String getDefaultOnNull() {
        return defaultOnNull;
    }

    public void setDefaultOnNull(String defaultOnNull) {
        this.defaultOnNull = defaultOnNull;
    }

    public String getInvisible() {
        return invisible;
    }

    public void setInvisible(String invisible) {
        this.invisible = invisible;
    }
}
