/*
 * Sets up the Oracle Database 10g storage design: its type and site constants, the 10g partition
 * set, a lazily created set of index hash partition LOB items, and DDL name formatting for index
 * and table proxies. Its factory map swaps in the 10g subclass for each base Oracle storage class
 * it registers, and the 11g, 12c and 21c designs extend it the same way. The partition set flows
 * through createPartitionSet, and getPartitionSet relies on that override when it casts.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.storage.TableProxy;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.HashPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.IndexGlobalPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.IndexGlobalPartitionsListOracle;
import oracle.dbtools.crest.model.design.storage.oracle.IndexProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ListPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ListStorageTemplatePartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionListOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.SegmentOracle;
import oracle.dbtools.crest.model.design.storage.oracle.SnapshotOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UserOracle;

/**
 * The storage design of Oracle Database 10g.
 */
public class StorageDesignOraclev10g extends StorageDesignOracle {

    /**
     * The number passed with the display name rises with each later design: 6 for 11g, 7 for 12c,
     * 8 for 12cR2 and 9 for 21c.
     */
    public static final RDBMSType RDBMS_TYPE = new RDBMSType("Oracle Database 10g", 5); //NOT !10n
    /**
     * Binds this design's type to the site key used for 10g.
     */
    public static final RDBMSSite RDBMS_SITE = new RDBMSSite(RDBMS_TYPE, "Oracle10g"); //NOT !10n

    /**
     * Stays null until getIndexHashPartitionLobItemSet first asks for it.
     */
    private IndexHashPartitionLobItemSetOraclev10g indexHashPartitionLobItemSet;

    public StorageDesignOraclev10g(RelationalDesign relationalDesign, RDBMSSite site) {
        super(relationalDesign, site);
    }

    /**
     * The base design builds its partition set through this hook, so every partition set of a 10g
     * design is a PartitionSetOraclev10g.
     */
    @Override
    protected PartitionSet createPartitionSet() {
        return new PartitionSetOraclev10g(this);
    }

    @Override
    public PartitionSetOraclev10g getPartitionSet() {
        // The cast holds only because createPartitionSet above returns a PartitionSetOraclev10g. A
        // subclass that overrides createPartitionSet with another type would make this throw
        // ClassCastException.
        return (PartitionSetOraclev10g) super.getPartitionSet();
    }

    public IndexHashPartitionLobItemSetOraclev10g getIndexHashPartitionLobItemSet() {
        // Created on first call and reused after that, so all callers share one set for the life
        // of this design.
        if (indexHashPartitionLobItemSet == null) {
            indexHashPartitionLobItemSet = new IndexHashPartitionLobItemSetOraclev10g(this);
        }
        return indexHashPartitionLobItemSet;
    }

    /**
     * owner.index formatted for DDL.
     */
    public String getFormatedLongNameDDL(IndexProxyOraclev10g indexProxy) {
        // Uses the index proxy's own user as the owner and hands both to the shared user and name
        // overload.
        return getFormatedLongNameDDL(indexProxy.getUser(), indexProxy.getName());
    }

    /**
     * owner.table formatted for DDL; the owner is the user implementing the table's schema, else
     * the table's schema.
     */
    public String getFormatedLongNameDDL(TableProxy tableProxy) {
        // The owner only counts when it is a UserOracle; any other object, or null, falls through
        // to the schema check.
        Object owner = tableProxy.getSchemaImplementingObject();
        // Objects that are not ContainerObject give an empty schema, which turns off the schema
        // branch below.
        String schema = tableProxy.getObject() instanceof ContainerObject ? ((ContainerObject) tableProxy.getObject()).getSchema() : "";
        // The schema is used only when no user owns the table, the schema is not empty, a design
        // exists, and its settings ask for schemas in DDL. For example, a table EMP in schema HR
        // with no implementing user and that setting on yields the formatted HR, a dot and the
        // formatted EMP.
        if (!(owner instanceof UserOracle) && !schema.isEmpty() && getDesign() != null && getDesign().getSettings().isIncludeSchemaInDDL()) {
            return getFormatedName(schema) + "." + getFormatedName(tableProxy.getName());
        }
        // In the other cases the user-qualified overload is used, with a null user when no
        // UserOracle owns the table.
        return getFormatedLongNameDDL(owner instanceof UserOracle ? (UserOracle) owner : null, tableProxy.getName());
    }

    @Override
    protected void registerFactories(Map<Class, Function> map) {
        super.registerFactories(map);
        // Each key is the base Oracle class, so code asking the map for that class gets the 10g
        // subclass built from the same StorageDesign.
        map.put(ColumnProxyOracle.class, (Function<StorageDesign, ColumnProxyOracle>) ColumnProxyOraclev10g::new);
        map.put(IndexProxyOracle.class, (Function<StorageDesign, IndexProxyOracle>) IndexProxyOraclev10g::new);
        map.put(TableProxyOracle.class, (Function<StorageDesign, TableProxyOracle>) TableProxyOraclev10g::new);
        map.put(HashPartitionOracle.class, (Function<StorageDesign, HashPartitionOracle>) HashPartitionOraclev10g::new);
        map.put(IndexGlobalPartitionOracle.class, (Function<StorageDesign, IndexGlobalPartitionOracle>) IndexGlobalPartitionOraclev10g::new);
        map.put(IndexGlobalPartitionsListOracle.class, (Function<StorageDesign, IndexGlobalPartitionsListOracle>) IndexGlobalPartitionsListOraclev10g::new);
        map.put(ListPartitionOracle.class, (Function<StorageDesign, ListPartitionOracle>) ListPartitionOraclev10g::new);
        map.put(ListStorageTemplatePartitionOracle.class, (Function<StorageDesign, ListStorageTemplatePartitionOracle>) ListStorageTemplatePartitionOraclev10g::new);
        map.put(PartitionListOracle.class, (Function<StorageDesign, PartitionListOracle>) PartitionListOraclev10g::new);
        map.put(PartitionOracle.class, (Function<StorageDesign, PartitionOracle>) PartitionOraclev10g::new);
        map.put(SegmentOracle.class, (Function<StorageDesign, SegmentOracle>) SegmentOraclev10g::new);
        map.put(SnapshotOracle.class, (Function<StorageDesign, SnapshotOracle>) SnapshotOraclev10g::new);
        map.put(TableSpaceOracle.class, (Function<StorageDesign, TableSpaceOracle>) TableSpaceOraclev10g::new);
    }
}
