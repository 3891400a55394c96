/*
 * Builds and owns every collection of Oracle storage objects for one storage design. These are
 * plain StorageObjectFactorySets, specialised nested set classes, and ProxySets holding Oracle
 * properties attached to relational tables, columns, indexes, keys and check constraints. Each set
 * gets its element constructor from factory, which on first use fills a map by calling
 * registerFactories. A subclass for a later database version can therefore change the class made
 * for a kind of object by replacing map entries before any set exists. Beyond the getters, it
 * resolves or creates users and tablespaces by name, formats owner-qualified and id-listed names
 * for DDL, and clears the generate marks on groups of objects.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.SchemaObject;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.ProxySet;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.model.design.storage.StorageObjectFactorySet;
import oracle.dbtools.crest.model.design.storage.StorageObjectSet;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.RoleOraclev10g;

import oracle.dbtools.crest.model.design.storage.oracle.v10g.UserOraclev10g;
import oracle.dbtools.crest.swingui.search.SearchSet;

/**
 * The storage design of an Oracle database: users, roles, tablespaces, segments, partitions and
 * the other physical objects, and the proxies with the Oracle storage properties of the
 * relational objects. Versions of the database extend it.
 */
public abstract class StorageDesignOracle extends StorageDesign {

    /**
     * Final fields assigned once in the constructor; the getters hand out these same instances for
     * the life of the design.
     */
    private final UserSet userSet;
    private final RoleSetOracle roleSet;
    private final TableSpaceSet tableSpaceSet;
    private final TemporaryTablespaceSet temporaryTablespaceSet;
    private final SegmentSet segmentSet;
    private final StorageObjectFactorySet clusterSet;
    private final StorageObjectFactorySet clusterColumnSet;
    private final PartitionListSet partitionListSet;
    private final PartitionSet partitionSet;
    private final ListPartitionSet listPartitionSet;
    private final HashPartitionSet hashPartitionSet;
    private final ListStorageTemplatePartitionSet listStorageTemplatePartitionSet;
    private final HashPartitionLobItemSet hashPartitionLobItemSet;
    private final IndexGlobalPartitionSet indexGlobalPartitionSet;
    private final IndexGlobalPartitionsListSet indexGlobalPartitionsListSet;
    private final LocalIndexPropertiesSet localIndexPropertiesSet;
    private final LobStorageSet lobStorageSet;
    private final SnapshotSet snapshotSet;
    private final StorageObjectFactorySet materializedViewLogSet;
    private final BitmapJoinIndexSet bitmapJoinIndexSet;
    private final TriggerSet triggerSet;
    private final PermissionsSet permissionsSet;
    private final StorageObjectFactorySet quotaItemSet;
    private final StorageObjectFactorySet sequenceSet;
    private final StorageObjectFactorySet synonymSet;
    private final StorageObjectFactorySet storedProcedureSet;
    private final StorageObjectFactorySet functionSet;
    private final StorageObjectFactorySet packageSet;
    private final StorageObjectFactorySet dimensionSet;
    /**
     * Proxy sets holding the Oracle-specific properties of relational tables, columns, indexes,
     * keys and check constraints; the table and column sets are also exposed through overrides of
     * the base design.
     */
    private final ProxySet tableProxySet;
    private final ProxySet columnProxySet;
    private final ProxySet indexProxySet;
    private final ProxySet pkProxySet;
    private final ProxySet uniqueSet;
    private final ProxySet fkProxySet;
    private final ProxySet tableCheckConstraintSet;
    private final StructuredTypeProxySetOracle structuredTypeProxySet;

    /**
     * Runs super first, then creates each set in turn; the first factory call, made inside the
     * UserSet constructor, triggers registerFactories, so the map is complete before any set
     * receives a constructor.
     */
    public StorageDesignOracle(RelationalDesign relationalDesign, RDBMSSite site) {
        super(relationalDesign, site);
        userSet = new UserSet(this);
        roleSet = new RoleSetOracle(this);
        tableSpaceSet = new TableSpaceSet(this);
        temporaryTablespaceSet = new TemporaryTablespaceSet(this);
        segmentSet = new SegmentSet(this);
        // These kinds use the generic StorageObjectFactorySet with no nested subclass, so they
        // have no typed create method; callers cast the result of createElement, as
        // createSequenceOracle does.
        clusterSet = new StorageObjectFactorySet(this, ClusterOracle.class, "Cluster", factory(ClusterOracle.class)); //NOT !10n
        clusterColumnSet = new StorageObjectFactorySet(this, ClusterColumnOracle.class, "ClusterColumn", factory(ClusterColumnOracle.class)); //NOT !10n
        partitionListSet = new PartitionListSet(this);
        // Goes through the overridable hook instead of a direct new so a subclass can supply its
        // own PartitionSet; the hook runs during this constructor, before that subclass's own
        // field initializers.
        partitionSet = createPartitionSet();
        listPartitionSet = new ListPartitionSet(this);
        hashPartitionSet = new HashPartitionSet(this);
        listStorageTemplatePartitionSet = new ListStorageTemplatePartitionSet(this);
        hashPartitionLobItemSet = new HashPartitionLobItemSet(this);
        indexGlobalPartitionSet = new IndexGlobalPartitionSet(this);
        indexGlobalPartitionsListSet = new IndexGlobalPartitionsListSet(this);
        localIndexPropertiesSet = new LocalIndexPropertiesSet(this);
        lobStorageSet = new LobStorageSet(this);
        snapshotSet = new SnapshotSet(this);
        materializedViewLogSet = new StorageObjectFactorySet(this, MaterializedViewLogOracle.class, "MVLog", factory(MaterializedViewLogOracle.class)); //NOT !10n
        bitmapJoinIndexSet = new BitmapJoinIndexSet(this);
        triggerSet = new TriggerSet(this);
        permissionsSet = new PermissionsSet(this);
        quotaItemSet = new StorageObjectFactorySet(this, QuotaItemOracle.class, "Quota", factory(QuotaItemOracle.class)); //NOT !10n
        sequenceSet = new StorageObjectFactorySet(this, SequenceOracle.class, "Sequence", factory(SequenceOracle.class)); //NOT !10n
        synonymSet = new StorageObjectFactorySet(this, SynonymOracle.class, "Synonym", factory(SynonymOracle.class)); //NOT !10n
        storedProcedureSet = new StorageObjectFactorySet(this, StoredProcedureOracle.class, "Procedure", factory(StoredProcedureOracle.class)); //NOT !10n
        functionSet = new StorageObjectFactorySet(this, FunctionOracle.class, "Function", factory(FunctionOracle.class)); //NOT !10n
        packageSet = new StorageObjectFactorySet(this, PackageOracle.class, "Package", factory(PackageOracle.class)); //NOT !10n
        dimensionSet = new StorageObjectFactorySet(this, DimensionOracle.class, "Dimension", factory(DimensionOracle.class)); //NOT !10n
        // Each proxy set gets the Oracle proxy class, a second class naming a relational type, and
        // the proxy constructor from the same factory map as the storage objects.
        tableProxySet = new ProxySet(this, TableProxyOracle.class, FKContainer.class, factory(TableProxyOracle.class));
        columnProxySet = new ProxySet(this, ColumnProxyOracle.class, ContainedObject.class, factory(ColumnProxyOracle.class));
        indexProxySet = new ProxySet(this, IndexProxyOracle.class, KeyObject.class, factory(IndexProxyOracle.class));
        pkProxySet = new ProxySet(this, PKProxyOracle.class, KeyObject.class, factory(PKProxyOracle.class));
        uniqueSet = new ProxySet(this, UniqueOracle.class, KeyObject.class, factory(UniqueOracle.class));
        fkProxySet = new ProxySet(this, FKProxyOracle.class, Index.class, factory(FKProxyOracle.class));
        tableCheckConstraintSet = new ProxySet(this, TableCheckConstraintOracle.class, TableLevelConstraint.class,
                factory(TableCheckConstraintOracle.class));
        structuredTypeProxySet = new StructuredTypeProxySetOracle(this);
    }

    /**
     * Built lazily by factory and kept for the design's life, keyed by the base class of each kind
     * of storage object or proxy.
     */
    private Map<Class, Function> factories;

    /**
     * The constructor of the storage objects of a kind (given by its base class) for this version
     * of the database.
     */
    protected Function factory(Class cls) {
        // The map is filled once, on the first call, which happens while the sets are built in the
        // constructor; an override of registerFactories therefore runs before the subclass's
        // fields are initialized and should use only the map it is given.
        if (factories == null) {
            factories = new HashMap<Class, Function>();
            registerFactories(factories);
        }
        // A missing key fails at once with IllegalArgumentException rather than handing a set a
        // null constructor; for example factory(Object.class) throws, naming java.lang.Object.
        Function f = factories.get(cls);
        if (f == null) {
            throw new IllegalArgumentException("No storage object factory for " + cls.getName()); //NOT !10n
        }
        return f;
    }

    /**
     * Puts the constructor of each kind of storage object; versions replace the kinds they
     * extend.
     */
    protected void registerFactories(Map<Class, Function> map) {
        // Keys are the base classes that factory looks up. User and role already map to the v10g
        // subclasses, so this base design makes UserOraclev10g and RoleOraclev10g objects. A
        // subclass that calls super and then puts the same key replaces the entry, since
        // HashMap.put overwrites.
        map.put(UserOracle.class, (Function<StorageDesign, UserOracle>) UserOraclev10g::new);
        map.put(RoleOracle.class, (Function<StorageDesign, RoleOracle>) RoleOraclev10g::new);
        map.put(TableSpaceOracle.class, (Function<StorageDesign, TableSpaceOracle>) TableSpaceOracle::new);
        map.put(TemporaryTablespaceOracle.class, (Function<StorageDesign, TemporaryTablespaceOracle>) TemporaryTablespaceOracle::new);
        map.put(SegmentOracle.class, (Function<StorageDesign, SegmentOracle>) SegmentOracle::new);
        map.put(ClusterOracle.class, (Function<StorageDesign, ClusterOracle>) ClusterOracle::new);
        map.put(ClusterColumnOracle.class, (Function<StorageDesign, ClusterColumnOracle>) ClusterColumnOracle::new);
        map.put(PartitionListOracle.class, (Function<StorageDesign, PartitionListOracle>) PartitionListOracle::new);
        map.put(PartitionOracle.class, (Function<StorageDesign, PartitionOracle>) PartitionOracle::new);
        map.put(ListPartitionOracle.class, (Function<StorageDesign, ListPartitionOracle>) ListPartitionOracle::new);
        map.put(HashPartitionOracle.class, (Function<StorageDesign, HashPartitionOracle>) HashPartitionOracle::new);
        map.put(ListStorageTemplatePartitionOracle.class,
                (Function<StorageDesign, ListStorageTemplatePartitionOracle>) ListStorageTemplatePartitionOracle::new);
        map.put(HashPartitionLobItemOracle.class, (Function<StorageDesign, HashPartitionLobItemOracle>) HashPartitionLobItemOracle::new);
        map.put(IndexGlobalPartitionOracle.class, (Function<StorageDesign, IndexGlobalPartitionOracle>) IndexGlobalPartitionOracle::new);
        map.put(IndexGlobalPartitionsListOracle.class,
                (Function<StorageDesign, IndexGlobalPartitionsListOracle>) IndexGlobalPartitionsListOracle::new);
        map.put(LocalIndexProperties.class, (Function<StorageDesign, LocalIndexProperties>) LocalIndexProperties::new);
        map.put(LobStorageOracle.class, (Function<StorageDesign, LobStorageOracle>) LobStorageOracle::new);
        map.put(SnapshotOracle.class, (Function<StorageDesign, SnapshotOracle>) SnapshotOracle::new);
        map.put(MaterializedViewLogOracle.class, (Function<StorageDesign, MaterializedViewLogOracle>) MaterializedViewLogOracle::new);
        map.put(BitmapJoinIndexOracle.class, (Function<StorageDesign, BitmapJoinIndexOracle>) BitmapJoinIndexOracle::new);
        map.put(TriggerOracle.class, (Function<StorageDesign, TriggerOracle>) TriggerOracle::new);
        map.put(PermissionsOracle.class, (Function<StorageDesign, PermissionsOracle>) PermissionsOracle::new);
        map.put(QuotaItemOracle.class, (Function<StorageDesign, QuotaItemOracle>) QuotaItemOracle::new);
        map.put(SequenceOracle.class, (Function<StorageDesign, SequenceOracle>) SequenceOracle::new);
        map.put(SynonymOracle.class, (Function<StorageDesign, SynonymOracle>) SynonymOracle::new);
        map.put(StoredProcedureOracle.class, (Function<StorageDesign, StoredProcedureOracle>) StoredProcedureOracle::new);
        map.put(FunctionOracle.class, (Function<StorageDesign, FunctionOracle>) FunctionOracle::new);
        map.put(PackageOracle.class, (Function<StorageDesign, PackageOracle>) PackageOracle::new);
        map.put(DimensionOracle.class, (Function<StorageDesign, DimensionOracle>) DimensionOracle::new);
        // Proxy kinds share the same map, so a version can swap the classes of table, column,
        // index and key proxies too.
        map.put(TableProxyOracle.class, (Function<StorageDesign, TableProxyOracle>) TableProxyOracle::new);
        map.put(ColumnProxyOracle.class, (Function<StorageDesign, ColumnProxyOracle>) ColumnProxyOracle::new);
        map.put(IndexProxyOracle.class, (Function<StorageDesign, IndexProxyOracle>) IndexProxyOracle::new);
        map.put(PKProxyOracle.class, (Function<StorageDesign, PKProxyOracle>) PKProxyOracle::new);
        map.put(UniqueOracle.class, (Function<StorageDesign, UniqueOracle>) UniqueOracle::new);
        map.put(FKProxyOracle.class, (Function<StorageDesign, FKProxyOracle>) FKProxyOracle::new);
        map.put(TableCheckConstraintOracle.class, (Function<StorageDesign, TableCheckConstraintOracle>) TableCheckConstraintOracle::new);
    }

    /**
     * Called once from the constructor; the default builds the plain PartitionSet, which in turn
     * asks factory for the PartitionOracle constructor.
     */
    protected PartitionSet createPartitionSet() {
        return new PartitionSet(this);
    }

    @Override
    public List getStorableSetsList() {
        // Builds a new list on each call, in this fixed order: tablespaces first, then users and
        // roles, the proxies and the remaining objects. Among others it leaves out segments,
        // cluster columns, partitions, LOB storage, bitmap join indexes, triggers, permissions,
        // quota items, column proxies and check-constraint proxies.
        List list = new ArrayList();
        list.add(tableSpaceSet);
        list.add(temporaryTablespaceSet);
        list.add(userSet);
        list.add(roleSet);
        list.add(tableProxySet);
        list.add(indexProxySet);
        list.add(pkProxySet);
        list.add(uniqueSet);
        list.add(fkProxySet);
        list.add(clusterSet);
        list.add(snapshotSet);
        list.add(materializedViewLogSet);
        list.add(sequenceSet);
        list.add(synonymSet);
        list.add(storedProcedureSet);
        list.add(functionSet);
        list.add(packageSet);
        list.add(dimensionSet);
        list.add(structuredTypeProxySet);
        return list;
    }

    /**
     * The sets of the storage design shown by searches: tablespaces, users and roles.
     */
    public List getSearchableSets() {
        // Wraps the live sets in new SearchSet objects on each call, all tied to the physical
        // design; only tablespaces, users and roles are offered.
        List<SearchSet> sets = new ArrayList<SearchSet>();
        sets.add(new SearchSet("Tablespace", TableSpaceOracle.class, getPhysicalDesign(), tableSpaceSet)); //NOT !10n
        sets.add(new SearchSet("User", UserOracle.class, getPhysicalDesign(), userSet)); //NOT !10n
        sets.add(new SearchSet("Role", RoleOracle.class, getPhysicalDesign(), roleSet)); //NOT !10n
        return sets;
    }

    public UserSet getUserSet() {
        return userSet;
    }

    public RoleSetOracle getRoleSet() {
        return roleSet;
    }

    public TableSpaceSet getTableSpaceSet() {
        return tableSpaceSet;
    }

    public TemporaryTablespaceSet getTemporaryTablespaceSet() {
        return temporaryTablespaceSet;
    }

    public SegmentSet getSegmentSet() {
        return segmentSet;
    }

    /**
     * Delegates to the segment set, the same as getSegmentSet().createSegment().
     */
    public SegmentOracle createSegmentOracle() {
        return segmentSet.createSegment();
    }

    public StorageObjectFactorySet getClusterSet() {
        return clusterSet;
    }

    public StorageObjectFactorySet getClusterColumnSet() {
        return clusterColumnSet;
    }

    public PartitionListSet getPartitionListSet() {
        return partitionListSet;
    }

    public PartitionSet getPartitionSet() {
        return partitionSet;
    }

    public ListPartitionSet getListPartitionSet() {
        return listPartitionSet;
    }

    public HashPartitionSet getHashPartitionSet() {
        return hashPartitionSet;
    }

    public ListStorageTemplatePartitionSet getListStorageTemplatePartitionSet() {
        return listStorageTemplatePartitionSet;
    }

    public HashPartitionLobItemSet getHashPartitionLobItemSet() {
        return hashPartitionLobItemSet;
    }

    public IndexGlobalPartitionSet getIndexGlobalPartitionSet() {
        return indexGlobalPartitionSet;
    }

    public IndexGlobalPartitionsListSet getIndexGlobalPartitionsListSet() {
        return indexGlobalPartitionsListSet;
    }

    public LocalIndexPropertiesSet getLocalIndexPropertiesSet() {
        return localIndexPropertiesSet;
    }

    public LobStorageSet getLobStorageSet() {
        return lobStorageSet;
    }

    public SnapshotSet getSnapshotSet() {
        return snapshotSet;
    }

    public StorageObjectFactorySet getMaterializedViewLogSet() {
        return materializedViewLogSet;
    }

    public MaterializedViewLogOracle createMaterializedViewLogOracle() {
        // createElement gets null, as in every typed create method here; the cast holds as long as
        // the factory registered for MaterializedViewLogOracle builds that class or a subclass.
        return (MaterializedViewLogOracle) materializedViewLogSet.createElement(null);
    }

    public BitmapJoinIndexSet getBitmapJoinIndexSet() {
        return bitmapJoinIndexSet;
    }

    public TriggerSet getTriggerSet() {
        return triggerSet;
    }

    public PermissionsSet getPermissionsSet() {
        return permissionsSet;
    }

    public StorageObjectFactorySet getQuotaItemSet() {
        return quotaItemSet;
    }

    public StorageObjectFactorySet getSequenceSet() {
        return sequenceSet;
    }

    public SequenceOracle createSequenceOracle() {
        return (SequenceOracle) sequenceSet.createElement(null);
    }

    public StorageObjectFactorySet getSynonymSet() {
        return synonymSet;
    }

    public SynonymOracle createSynonymOracle() {
        return (SynonymOracle) synonymSet.createElement(null);
    }

    public StorageObjectFactorySet getStoredProcedureSet() {
        return storedProcedureSet;
    }

    public StorageObjectFactorySet getFunctionSet() {
        return functionSet;
    }

    public StorageObjectFactorySet getPackageSet() {
        return packageSet;
    }

    public StorageObjectFactorySet getDimensionSet() {
        return dimensionSet;
    }

    @Override
    public ProxySet getTableProxySet() {
        return tableProxySet;
    }

    @Override
    public ProxySet getColumnProxySet() {
        return columnProxySet;
    }

    public ProxySet getIndexProxySet() {
        return indexProxySet;
    }

    public ProxySet getPKProxySet() {
        return pkProxySet;
    }

    public ProxySet getUniqueSet() {
        return uniqueSet;
    }

    public ProxySet getFKProxySet() {
        return fkProxySet;
    }

    public ProxySet getTableCheckConstraintSet() {
        return tableCheckConstraintSet;
    }

    @Override
    public StructuredTypeProxySetOracle getStructuredTypeProxySet() {
        return structuredTypeProxySet;
    }

    /**
     * The user with that name, made and added when there is none.
     */
    public UserOracle getOrCreateUserByName(String name) {
        // Looks the name up first and creates only on a miss, setting the name on the new user
        // after createUser returns.
        UserOracle user = (UserOracle) userSet.getByName(name);
        if (user == null) {
            user = userSet.createUser();
            user.setName(name);
        }
        return user;
    }

    /**
     * The tablespace with that name, made and added when there is none.
     */
    public TableSpaceOracle getOrCreateTablespaceByName(String name) {
        // Same lookup-then-create pattern as getOrCreateUserByName, but only the permanent
        // tablespace set is searched; temporary tablespaces are never found or made here.
        TableSpaceOracle ts = (TableSpaceOracle) tableSpaceSet.getByName(name);
        if (ts == null) {
            ts = tableSpaceSet.createTableSpace();
            ts.setName(name);
        }
        return ts;
    }

    /**
     * owner.name of a materialized view log's table, formatted for DDL.
     */
    public String getFormatedLongNameDDL(MaterializedViewLogOracle mvLog) {
        // A log with no table proxy falls back to its own formatted name with no owner. Otherwise
        // the result names the table, not the log; for example a log on EMP owned by HR gives
        // HR.EMP when schemas are included.
        TableProxyOracle tp = mvLog.getTableProxy();
        if (tp == null) {
            return getFormatedName(mvLog.getName());
        }
        return getFormatedLongNameDDL(tp.getUser(), tp.getName());
    }

    /**
     * owner.name formatted for DDL; just the name without an owner.
     */
    public String getFormatedLongNameDDL(UserOracle owner, String name) {
        // Each part is formatted separately and then joined with a dot. The owner is added only
        // when there is an owner, a design, and settings asking for the schema in DDL. For example
        // owner HR and name EMP with the setting off give just the formatted EMP.
        String formatted = getFormatedName(name);
        if (owner != null && getDesign() != null && getDesign().getSettings().isIncludeSchemaInDDL()) {
            return getFormatedName(owner.getName()) + "." + formatted;
        }
        return formatted;
    }

    /**
     * Formatted names of the tablespaces with the given ids (comma separated), joined by ", ".
     */
    public String getFormatedTablespaceNamesFromIDs(String ids) {
        // Shares one resolver with getFormatedColumnNamesFromIDs, which searches storage objects
        // and then relational objects, so either method resolves ids of any kind.
        return namesFromIDs(ids);
    }

    /**
     * Formatted names of the columns with the given ids (comma separated), joined by ", ".
     */
    public String getFormatedColumnNamesFromIDs(String ids) {
        return namesFromIDs(ids);
    }

    private String namesFromIDs(String ids) {
        StringBuilder sb = new StringBuilder();
        // A null id list gives "".
        if (ids != null) {
            // Pieces are split on commas and trimmed, and empty pieces are skipped, so stray
            // spaces or doubled commas do no harm.
            for (String id : ids.split(",")) {
                String tid = id.trim();
                if (tid.isEmpty()) {
                    continue;
                }
                String name = null;
                // Storage objects are tried first; only when none has the id is the relational
                // design asked, and on a hit it is looked up twice.
                StorageObject obj = getStorageObject(tid);
                if (obj != null) {
                    name = obj.getName();
                } else if (getRelationalObject(tid) != null) {
                    name = getRelationalObject(tid).getName();
                }
                // Ids that match nothing are dropped with no placeholder, and ", " goes only
                // between found names; for example "T1, ,X9,C2" with X9 unknown yields formatted
                // T1, then ", ", then formatted C2.
                if (name != null) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(getFormatedName(name));
                }
            }
        }
        return sb.toString();
    }

    public void clearMarkGenerateForUsersAndRoles() {
        clearMarkGenerate(userSet);
        clearMarkGenerate(roleSet);
    }

    /**
     * Covers both permanent and temporary tablespaces.
     */
    public void clearMarkGenerateForTablespaces() {
        clearMarkGenerate(tableSpaceSet);
        clearMarkGenerate(temporaryTablespaceSet);
    }

    /**
     * Unmarks the tables that are not materialized views, so DDL is not made for them.
     */
    public void clearMarkGenerateForTables() {
        // Without a physical design nothing is cleared; materialized query tables keep their mark
        // here and are handled by clearMarkGenerateForMViews.
        if (getPhysicalDesign() != null) {
            for (Iterator it = getPhysicalDesign().getTableSet().iterator(); it.hasNext();) {
                Table table = (Table) it.next();
                if (!table.isMaterializedQueryTable()) {
                    table.setMarkedGenerate(false);
                }
            }
        }
    }

    /**
     * Unmarks the materialized views and their tables.
     */
    public void clearMarkGenerateForMViews() {
        // The snapshot objects are cleared even when there is no physical design; only the table
        // step below depends on it.
        clearMarkGenerate(snapshotSet);
        if (getPhysicalDesign() != null) {
            for (Iterator it = getPhysicalDesign().getTableSet().iterator(); it.hasNext();) {
                Table table = (Table) it.next();
                if (table.isMaterializedQueryTable()) {
                    table.setMarkedGenerate(false);
                }
            }
        }
    }

    /**
     * Unmarks the plain indexes of all tables.
     */
    public void clearMarkGenerateForIndexes() {
        if (getPhysicalDesign() != null) {
            for (Iterator it = getPhysicalDesign().getGlobalIndexSet().iterator(); it.hasNext();) {
                KeyObject key = (KeyObject) it.next();
                // Walks the physical design's global index set; keys that are primary, unique or
                // foreign keep their mark and only the rest are cleared.
                if (!(key.isPK() || key.isUnique() || key.isFK())) {
                    key.setMarkedGenerate(false);
                }
            }
        }
    }

    private static void clearMarkGenerate(StorageObjectSet set) {
        // Used on the user, role, tablespace, temporary tablespace and snapshot sets; each element
        // is cast to StorageObject and only its generate flag is touched.
        for (Iterator it = set.iterator(); it.hasNext();) {
            ((StorageObject) it.next()).setMarkedGenerate(false);
        }
    }

    /**
     * The users of the design.
     */
    public static class UserSet extends StorageObjectFactorySet {

        /**
         * Calls back into sd.factory, so whichever set constructor runs first fills the design's
         * factory map.
         */
        public UserSet(StorageDesignOracle sd) {
            super(sd, UserOracle.class, "User", sd.factory(UserOracle.class)); //NOT !10n
        }

        public UserOracle createUser() {
            return (UserOracle) createElement(null);
        }

        /**
         * Detaches the schema from every user other than the given one, so one user implements
         * it.
         */
        public void clearSchemaObjectForOthers(SchemaObject schemaObject, UserOracle user) {
            for (Iterator it = iterator(); it.hasNext();) {
                UserOracle other = (UserOracle) it.next();
                // Matches by identity; the given user keeps the schema, and a null user detaches
                // it from every user holding it. A null schemaObject matches users with none and
                // sets null again, changing nothing.
                if (other != user && other.getSchemaObject() == schemaObject) {
                    other.setSchemaObject(null);
                }
            }
        }
    }

    public static class TableSpaceSet extends StorageObjectFactorySet {

        public TableSpaceSet(StorageDesignOracle sd) {
            super(sd, TableSpaceOracle.class, "TableSpace", sd.factory(TableSpaceOracle.class)); //NOT !10n
        }

        public TableSpaceOracle createTableSpace() {
            return (TableSpaceOracle) createElement(null);
        }
    }

    public static class TemporaryTablespaceSet extends StorageObjectFactorySet {

        public TemporaryTablespaceSet(StorageDesignOracle sd) {
            super(sd, TemporaryTablespaceOracle.class, "TempTableSpace", sd.factory(TemporaryTablespaceOracle.class)); //NOT !10n
        }

        public TemporaryTablespaceOracle createTemporaryTablespace() {
            return (TemporaryTablespaceOracle) createElement(null);
        }
    }

    public static class SegmentSet extends StorageObjectFactorySet {

        public SegmentSet(StorageDesignOracle sd) {
            super(sd, SegmentOracle.class, "Segment", sd.factory(SegmentOracle.class)); //NOT !10n
        }

        public SegmentOracle createSegment() {
            return (SegmentOracle) createElement(null);
        }

        /**
         * Another segment of the set with the same attributes, or the segment itself when there is
         * none.
         */
        public SegmentOracle findEqual(SegmentOracle segment) {
            // Scans in set order and returns the first match, skipping the segment itself by
            // identity and any null instance. Callers can test result == segment to learn that no
            // other equal segment exists; for example passing S2 when S1 has the same attributes
            // returns S1.
            for (Iterator it = iterator(); it.hasNext();) {
                SegmentOracle other = (SegmentOracle) it.next();
                if (other != segment && !other.isNullInstance() && other.sameAttributes(segment)) {
                    return other;
                }
            }
            return segment;
        }
    }

    public static class PartitionListSet extends StorageObjectFactorySet {

        public PartitionListSet(StorageDesignOracle sd) {
            super(sd, PartitionListOracle.class, "PartitionList", sd.factory(PartitionListOracle.class)); //NOT !10n
        }

        public PartitionListOracle createPartitionList() {
            return (PartitionListOracle) createElement(null);
        }
    }

    public static class PartitionSet extends StorageObjectFactorySet {

        public PartitionSet(StorageDesignOracle sd) {
            super(sd, PartitionOracle.class, "Partition", sd.factory(PartitionOracle.class)); //NOT !10n
        }

        public PartitionOracle createPartition() {
            return (PartitionOracle) createElement(null);
        }
    }

    public static class ListPartitionSet extends StorageObjectFactorySet {

        public ListPartitionSet(StorageDesignOracle sd) {
            super(sd, ListPartitionOracle.class, "ListPartition", sd.factory(ListPartitionOracle.class)); //NOT !10n
        }

        public ListPartitionOracle createListPartition() {
            return (ListPartitionOracle) createElement(null);
        }
    }

    public static class HashPartitionSet extends StorageObjectFactorySet {

        public HashPartitionSet(StorageDesignOracle sd) {
            super(sd, HashPartitionOracle.class, "HashPartition", sd.factory(HashPartitionOracle.class)); //NOT !10n
        }

        public HashPartitionOracle createHashPartition() {
            return (HashPartitionOracle) createElement(null);
        }
    }

    public static class ListStorageTemplatePartitionSet extends StorageObjectFactorySet {

        public ListStorageTemplatePartitionSet(StorageDesignOracle sd) {
            // Registered under the kind name "SubPartition", not a name taken from its class.
            super(sd, ListStorageTemplatePartitionOracle.class, "SubPartition", sd.factory(ListStorageTemplatePartitionOracle.class)); //NOT !10n
        }

        public ListStorageTemplatePartitionOracle createListStorageTemplatePartition() {
            return (ListStorageTemplatePartitionOracle) createElement(null);
        }
    }

    public static class HashPartitionLobItemSet extends StorageObjectFactorySet {

        public HashPartitionLobItemSet(StorageDesignOracle sd) {
            super(sd, HashPartitionLobItemOracle.class, "LobItem", sd.factory(HashPartitionLobItemOracle.class)); //NOT !10n
        }

        public HashPartitionLobItemOracle createHashPartitionLobItem() {
            return (HashPartitionLobItemOracle) createElement(null);
        }
    }

    public static class IndexGlobalPartitionSet extends StorageObjectFactorySet {

        public IndexGlobalPartitionSet(StorageDesignOracle sd) {
            super(sd, IndexGlobalPartitionOracle.class, "GlobalPartition", sd.factory(IndexGlobalPartitionOracle.class)); //NOT !10n
        }

        public IndexGlobalPartitionOracle createIndexGlobalPartition() {
            return (IndexGlobalPartitionOracle) createElement(null);
        }
    }

    public static class IndexGlobalPartitionsListSet extends StorageObjectFactorySet {

        public IndexGlobalPartitionsListSet(StorageDesignOracle sd) {
            super(sd, IndexGlobalPartitionsListOracle.class, "GlobalPartitions", sd.factory(IndexGlobalPartitionsListOracle.class)); //NOT !10n
        }

        public IndexGlobalPartitionsListOracle createIndexGlobalPartitionsList() {
            return (IndexGlobalPartitionsListOracle) createElement(null);
        }
    }

    public static class LocalIndexPropertiesSet extends StorageObjectFactorySet {

        public LocalIndexPropertiesSet(StorageDesignOracle sd) {
            super(sd, LocalIndexProperties.class, "LocalIndexProperties", sd.factory(LocalIndexProperties.class)); //NOT !10n
        }

        public LocalIndexProperties createLocalIndexProperties() {
            return (LocalIndexProperties) createElement(null);
        }

        /**
         * The local index properties of the index in the partition, or null.
         */
        public LocalIndexProperties getLocalIndexPropertiesFor(StorageObject partition, IndexProxyOracle index) {
            // Linear scan matching partition and index both by identity, with the first match
            // winning; the same index in two partitions has two entries, each found only with its
            // own partition.
            for (Iterator it = iterator(); it.hasNext();) {
                LocalIndexProperties lip = (LocalIndexProperties) it.next();
                if (lip.getPartition() == partition && lip.getIndex() == index) {
                    return lip;
                }
            }
            return null;
        }
    }

    public static class LobStorageSet extends StorageObjectFactorySet {

        public LobStorageSet(StorageDesignOracle sd) {
            super(sd, LobStorageOracle.class, "LobStorage", sd.factory(LobStorageOracle.class)); //NOT !10n
        }

        public LobStorageOracle createLobStorage() {
            return (LobStorageOracle) createElement(null);
        }
    }

    public static class SnapshotSet extends StorageObjectFactorySet {

        public SnapshotSet(StorageDesignOracle sd) {
            super(sd, SnapshotOracle.class, "MView", sd.factory(SnapshotOracle.class)); //NOT !10n
        }

        /**
         * createElement(null) builds through the factory registered for SnapshotOracle, so the
         * cast holds for that class or any subclass a version registers.
         */
        public SnapshotOracle createSnapshot() {
            return (SnapshotOracle) createElement(null);
        }
    }

    public static class BitmapJoinIndexSet extends StorageObjectFactorySet {

        public BitmapJoinIndexSet(StorageDesignOracle sd) {
            super(sd, BitmapJoinIndexOracle.class, "BitmapJoinIndex", sd.factory(BitmapJoinIndexOracle.class)); //NOT !10n
        }

        public BitmapJoinIndexOracle createBitmapJoinIndex() {
            return (BitmapJoinIndexOracle) createElement(null);
        }
    }

    public static class TriggerSet extends StorageObjectFactorySet {

        public TriggerSet(StorageDesignOracle sd) {
            super(sd, TriggerOracle.class, "Trigger", sd.factory(TriggerOracle.class)); //NOT !10n
        }

        public TriggerOracle createTrigger() {
            return (TriggerOracle) createElement(null);
        }
    }

    public static class PermissionsSet extends StorageObjectFactorySet {

        public PermissionsSet(StorageDesignOracle sd) {
            super(sd, PermissionsOracle.class, "Permission", sd.factory(PermissionsOracle.class)); //NOT !10n
        }

        public PermissionsOracle createPermissions() {
            return (PermissionsOracle) createElement(null);
        }
    }
}
