/*
 * Sets up the Oracle Database 11g storage design on top of the 10g one. It gives the design its
 * own type and site constants and swaps six factory entries for their 11g subclasses. Every entry
 * it does not replace, the index proxy for example, still builds the 10g class.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ListPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.LobStorageOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionListOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;

/**
 * The storage design of Oracle Database 11g.
 */
public class StorageDesignOraclev11g extends StorageDesignOraclev10g {

    /**
     * The 11g design takes 6, one above 10g's 5.
     */
    public static final RDBMSType RDBMS_TYPE = new RDBMSType("Oracle Database 11g", 6); //NOT !10n
    public static final RDBMSSite RDBMS_SITE = new RDBMSSite(RDBMS_TYPE, "Oracle11g"); //NOT !10n

    public StorageDesignOraclev11g(RelationalDesign relationalDesign, RDBMSSite site) {
        super(relationalDesign, site);
    }

    @Override
    protected void registerFactories(Map<Class, Function> map) {
        super.registerFactories(map);
        map.put(ColumnProxyOracle.class, (Function<StorageDesign, ColumnProxyOracle>) ColumnProxyOraclev11g::new);
        map.put(TableProxyOracle.class, (Function<StorageDesign, TableProxyOracle>) TableProxyOraclev11g::new);
        map.put(ListPartitionOracle.class, (Function<StorageDesign, ListPartitionOracle>) ListPartitionOraclev11g::new);
        // LOB storage has no 10g entry in the map shown, so this key may be new rather than
        // replaced.
        map.put(LobStorageOracle.class, (Function<StorageDesign, LobStorageOracle>) LobStorageOraclev11g::new);
        map.put(PartitionListOracle.class, (Function<StorageDesign, PartitionListOracle>) PartitionListOraclev11g::new);
        map.put(PartitionOracle.class, (Function<StorageDesign, PartitionOracle>) PartitionOraclev11g::new);
    }
}
