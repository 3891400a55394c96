/*
 * Describes the Oracle9i target database. Its registerFactories maps five Oracle storage base
 * classes to constructors of their Oracle9i subclasses, each taking the StorageDesign.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v9i;

import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.IndexProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PKProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionListOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UniqueOracle;

/**
 * The storage design of Oracle9i.
 */
public class StorageDesignOraclev9i extends StorageDesignOracle {

    /**
     * Both constants are static, so every StorageDesignOraclev9i shares the same two instances;
     * the site is built from the type.
     */
    public static final RDBMSType RDBMS_TYPE = new RDBMSType("Oracle9i", 4); //NOT !10n
    public static final RDBMSSite RDBMS_SITE = new RDBMSSite(RDBMS_TYPE, "Oracle9i"); //NOT !10n

    public StorageDesignOraclev9i(RelationalDesign relationalDesign, RDBMSSite site) {
        super(relationalDesign, site);
    }

    @Override
    protected void registerFactories(Map<Class, Function> map) {
        // The superclass entries go in first, so the five puts below replace any factory it
        // registered under the same keys; calling super after them could undo that.
        super.registerFactories(map);
        // Each cast gives the constructor reference a Function target that takes a StorageDesign,
        // which the raw Function value type of the map cannot supply by itself.
        map.put(ColumnProxyOracle.class, (Function<StorageDesign, ColumnProxyOracle>) ColumnProxyOraclev9i::new);
        map.put(IndexProxyOracle.class, (Function<StorageDesign, IndexProxyOracle>) IndexProxyOraclev9i::new);
        map.put(PKProxyOracle.class, (Function<StorageDesign, PKProxyOracle>) PKProxyOraclev9i::new);
        map.put(UniqueOracle.class, (Function<StorageDesign, UniqueOracle>) UniqueOraclev9i::new);
        map.put(PartitionListOracle.class, (Function<StorageDesign, PartitionListOracle>) PartitionListOraclev9i::new);
    }
}
