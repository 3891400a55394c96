/*
 * Sets up the Oracle Database 12c storage design on the 11g one. It replaces only the column and
 * table proxy factories with their 12c classes and keeps all other 11g and 10g entries.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v12c;

import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;

/**
 * The storage design of Oracle Database 12c.
 */
public class StorageDesignOraclev12c extends StorageDesignOraclev11g {

    /**
     * The 12c design takes 7, above 11g's 6.
     */
    public static final RDBMSType RDBMS_TYPE = new RDBMSType("Oracle Database 12c", 7); //NOT !10n
    public static final RDBMSSite RDBMS_SITE = new RDBMSSite(RDBMS_TYPE, "Oracle12c"); //NOT !10n

    public StorageDesignOraclev12c(RelationalDesign relationalDesign, RDBMSSite site) {
        super(relationalDesign, site);
    }

    @Override
    protected void registerFactories(Map<Class, Function> map) {
        super.registerFactories(map);
        map.put(ColumnProxyOracle.class, (Function<StorageDesign, ColumnProxyOracle>) ColumnProxyOraclev12c::new);
        map.put(TableProxyOracle.class, (Function<StorageDesign, TableProxyOracle>) TableProxyOraclev12c::new);
    }
}
