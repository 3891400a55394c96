/*
 * Defines the Oracle Database 12c Release 2 design. It only gives the design its own type and site
 * and registers no factories, so it builds the same 12c, 11g and 10g classes.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v12cr2;

import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;

/**
 * The storage design of Oracle Database 12c Release 2.
 */
public class StorageDesignOraclev12cR2 extends StorageDesignOraclev12c {

    /**
     * Takes 8, above 12c's 7.
     */
    public static final RDBMSType RDBMS_TYPE = new RDBMSType("Oracle Database 12cR2", 8); //NOT !10n
    public static final RDBMSSite RDBMS_SITE = new RDBMSSite(RDBMS_TYPE, "Oracle12cR2"); //NOT !10n

    public StorageDesignOraclev12cR2(RelationalDesign relationalDesign, RDBMSSite site) {
        super(relationalDesign, site);
    }
}
