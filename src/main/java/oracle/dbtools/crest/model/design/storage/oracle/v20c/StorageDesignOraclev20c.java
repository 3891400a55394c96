/*
 * Defines the design whose type is labeled Oracle Database 21c. On the 12cR2 design it only
 * replaces the table proxy factory, so every other entry keeps its 12c, 11g or 10g class.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v20c;

import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v12cr2.StorageDesignOraclev12cR2;

/**
 * The storage design of Oracle Database 21c.
 */
public class StorageDesignOraclev20c extends StorageDesignOraclev12cR2 {

    /**
     * The display name and site key say 21c while the class name says 20c; lookups go by these
     * constants, with the number 9.
     */
    public static final RDBMSType RDBMS_TYPE = new RDBMSType("Oracle Database 21c", 9); //NOT !10n
    public static final RDBMSSite RDBMS_SITE = new RDBMSSite(RDBMS_TYPE, "Oracle21c"); //NOT !10n

    public StorageDesignOraclev20c(RelationalDesign relationalDesign, RDBMSSite site) {
        super(relationalDesign, site);
    }

    @Override
    protected void registerFactories(Map<Class, Function> map) {
        // Must run super first so the table proxy entry from 12c is put and then replaced here.
        super.registerFactories(map);
        map.put(TableProxyOracle.class, (Function<StorageDesign, TableProxyOracle>) TableProxyOraclev20c::new);
    }
}
