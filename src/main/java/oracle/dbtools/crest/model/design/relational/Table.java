package oracle.dbtools.crest.model.design.relational;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.EditableFonts;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.model.design.storage.oracle.SnapshotOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;

/**
 * A table of a relational model: its columns, keys (primary, unique, indexes and the local parts
 * of foreign keys), table level check constraints and further definitions.
 */
public class Table extends FKContainer implements EditableFonts {

    public static final String TYPE_NAME = "Table"; //NOT !10n

    private final List<TableLevelConstraint> checkConstraints = new ArrayList<TableLevelConstraint>();
    private final List<SpatialColumnDefObject> spatialDefinitions = new ArrayList<SpatialColumnDefObject>();
    private final List<ValidTimeDimension> validTimeDimensions = new ArrayList<ValidTimeDimension>();
    private final List sqlNames = new ArrayList();
    private boolean materializedQueryTable = false;
    private boolean onPrebuiltTable = false;
    private boolean oidIsPK = false;
    private boolean spatialTable = false;
    private boolean rowArchival = false;
    private String redactionPolicyName = "";
    private String redactionPolicyDefaultExpression = "";
    private boolean redactionPolicyEnabled = false;
    private boolean redactionPolicyGenerateInDDL = false;
    private SnapshotOracle snapshot;
    private String basedOnStructuredTypeLongName = "";
    private String dwhType = "";

    public Table(DesignPart designPart) {
        super(designPart);
    }

    /**
     * A new column at the end, with a generated name when name is null.
     */
    public Column createColumn(String name) {
        Column column = new Column(getDesignPart());
        column.setDesign(getDesign());
        addElement(column);
        // Added before naming so the default name counts the new column: the third column becomes
        // Column_3.
        column.setName(name != null ? name : "Column_" + getElementsCollection().size()); //NOT !10n
        return column;
    }

    public Column createColumn() {
        return createColumn(null);
    }

    /**
     * A new plain index of this table.
     */
    public Index createIndex() {
        Index index = new Index(getDesignPart());
        index.setDesign(getDesign());
        addKey(index);
        // Added first so the count includes the new index: the second key of EMP is named
        // EMP_IDX_2. keys also holds the local indexes of foreign keys, and those are counted too.
        index.setName(getName() + "_IDX_" + keys.size()); //NOT !10n
        return index;
    }

    /**
     * A new foreign key from this table to the given key of another table or view. Its local
     * index is added to this table; the columns are added by the caller.
     */
    public FKIndexAssociation addFK(KeyObject remoteKey) {
        FKIndexAssociation fk = getRelationalModel().createForeignKey();
        // The container is set before addToTable so the local index goes to this table.
        fk.setContainerWithKeyObject(this);
        fk.setKeyObject(remoteKey);
        fk.addToTable();
        return fk;
    }

    /**
     * A new foreign key of this table, referring to nothing yet (its referred table and columns
     * are given by name and resolved later).
     */
    public FKIndexAssociation createForeignKey() {
        FKIndexAssociation fk = getRelationalModel().createForeignKey();
        fk.setContainerWithKeyObject(this);
        fk.addToTable();
        return fk;
    }

    /**
     * The indexes and keys of the table, without the local indexes of its foreign keys.
     */
    public List<Index> getIndexList() {
        List<Index> list = new ArrayList<Index>();
        for (KeyObject key : keys) {
            // Foreign key local indexes and keys that are not Index are left out.
            if (key instanceof Index && !key.isFK()) {
                list.add((Index) key);
            }
        }
        return list;
    }

    public List<TableLevelConstraint> getCheckConstraints() {
        return checkConstraints;
    }

    public void addCheckConstraint(TableLevelConstraint constraint) {
        // Null and an already listed constraint are ignored, so the table is set only on the first
        // add.
        if (constraint != null && !checkConstraints.contains(constraint)) {
            checkConstraints.add(constraint);
            constraint.setTable(this);
        }
    }

    /**
     * The constraint keeps its reference to this table.
     */
    public void removeCheckConstraint(TableLevelConstraint constraint) {
        checkConstraints.remove(constraint);
    }

    /**
     * A new table level check constraint with that name and condition.
     */
    public TableLevelConstraint createCheckConstraint(String name, String rule) {
        TableLevelConstraint constraint = new TableLevelConstraint(getDesignPart());
        constraint.setDesign(getDesign());
        // The constraint is added first and gets its local id and name afterwards.
        addCheckConstraint(constraint);
        constraint.setObjectID(createLocalID());
        constraint.setName(name);
        constraint.setRule(rule);
        return constraint;
    }

    public TableLevelConstraint createCheckConstraint() {
        return createCheckConstraint(null, null);
    }

    public List<SpatialColumnDefObject> getSpatialDefinitions() {
        return spatialDefinitions;
    }

    public void addSpatialDefinition(SpatialColumnDefObject definition) {
        if (definition != null && !spatialDefinitions.contains(definition)) {
            spatialDefinitions.add(definition);
        }
    }

    public List<ValidTimeDimension> getValidTimeDimensions() {
        return validTimeDimensions;
    }

    public ValidTimeDimension createValidTimeDimension() {
        // Every call appends a new dimension owned by this table; nothing checks for repeats.
        ValidTimeDimension dimension = new ValidTimeDimension(this);
        validTimeDimensions.add(dimension);
        return dimension;
    }

    /**
     * Name helpers of the query of a materialized view table.
     */
    public List getSQLNames() {
        return sqlNames;
    }

    /**
     * The index with that name, ignoring case, or null.
     */
    public Index getIndexByName(String name) {
        if (name != null) {
            for (KeyObject key : keys) {
                // The first match in key order wins; case is ignored.
                if (key instanceof Index && name.equalsIgnoreCase(key.getName())) {
                    return (Index) key;
                }
            }
        }
        return null;
    }

    /**
     * The index with that name in the schema of this table, or null.
     */
    public Index getIndexByNameAndSchema(String schema, String name) {
        // A null schema matches any table. Otherwise schemas compare ignoring case, and a table
        // with no schema never matches a given one.
        if (schema != null && !schema.equalsIgnoreCase(getSchema())) {
            return null;
        }
        return getIndexByName(name);
    }

    /**
     * Columns holding JSON (JSON type, or checked IS JSON) that an index covers.
     */
    public List<Column> getJSONColumnsIndexed() {
        List<Column> list = new ArrayList<Column>();
        for (ContainedObject obj : elements) {
            // Every element is taken to be a Column.
            Column col = (Column) obj;
            // JSON means a logical type named JSON in any case, or a check text containing IS JSON
            // in any case.
            boolean json = col.getLogicalDatatype() != null && "JSON".equalsIgnoreCase(col.getLogicalDatatype().getName()); //NOT !10n
            if (!json && col.getCheck() != null && col.getCheck().getGenericConstraint() != null) {
                json = col.getCheck().getGenericConstraint().toUpperCase().contains("IS JSON"); //NOT !10n
            }
            if (json) {
                for (KeyObject key : keys) {
                    // Any key counts, foreign key local indexes included. The break adds each
                    // column once.
                    if (key.getElementsCollection().contains(col)) {
                        list.add(col);
                        break;
                    }
                }
            }
        }
        return list;
    }

    public boolean isMaterializedQueryTable() {
        return materializedQueryTable;
    }

    public void setMaterializedQueryTable(boolean materializedQueryTable) {
        this.materializedQueryTable = materializedQueryTable;
    }

    public boolean isOnPrebuiltTable() {
        return onPrebuiltTable;
    }

    public void setOnPrebuiltTable(boolean onPrebuiltTable) {
        this.onPrebuiltTable = onPrebuiltTable;
    }

    public void setOidIsPK(boolean oidIsPK) {
        this.oidIsPK = oidIsPK;
    }

    public void setSpatialTable(boolean spatialTable) {
        this.spatialTable = spatialTable;
    }

    public void setRowArchival(boolean rowArchival) {
        this.rowArchival = rowArchival;
    }

    public void setRedactionPolicyName(String redactionPolicyName) {
        this.redactionPolicyName = redactionPolicyName;
    }

    public void setRedactionPolicyDefaultExpression(String redactionPolicyDefaultExpression) {
        this.redactionPolicyDefaultExpression = redactionPolicyDefaultExpression;
    }

    public void setRedactionPolicyEnabled(boolean redactionPolicyEnabled) {
        this.redactionPolicyEnabled = redactionPolicyEnabled;
    }

    public void setRedactionPolicyGenerateInDDL(boolean redactionPolicyGenerateInDDL) {
        this.redactionPolicyGenerateInDDL = redactionPolicyGenerateInDDL;
    }

    public SnapshotOracle getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(SnapshotOracle snapshot) {
        this.snapshot = snapshot;
    }

    public String getBasedOnStructuredTypeLongName() {
        return basedOnStructuredTypeLongName;
    }

    public void setBasedOnStructuredTypeLongName(String basedOnStructuredTypeLongName) {
        this.basedOnStructuredTypeLongName = basedOnStructuredTypeLongName;
    }

    public void setDwhType(String dwhType) {
        this.dwhType = dwhType;
    }

    /**
     * The storage properties of the table in the storage design of its relational model, or
     * null.
     */
    public StorageObject getPhysicalPropertiesObject() {
        RelationalDesign rd = getRelationalModel();
        if (rd != null) {
            StorageDesign sd = rd.getStorageDesign();
            if (sd != null) {
                // Looked up by object id only, with no Oracle-specific path as Index has.
                return sd.getStorageObject(getObjectID());
            }
        }
        return null;
    }

    /**
     * The tablespace of the table's storage properties, or null.
     */
    public TableSpaceOracle getTableSpace() {
        StorageObject proxy = getPhysicalPropertiesObject();
        if (proxy instanceof TableProxyOracle) {
            return ((TableProxyOracle) proxy).getTableSpace();
        }
        return null;
    }

    public boolean isPartitioned() {
        StorageObject proxy = getPhysicalPropertiesObject();
        // False when the table has no storage properties or they are not Oracle table properties.
        return proxy instanceof TableProxyOracle && ((TableProxyOracle) proxy).isPartitioned();
    }

    /**
     * Copies columns, keys other than foreign keys, and check constraints into target, which
     * gets this table's name and schema. copyMap receives each original object with its copy.
     * With copyIDs the copies keep the original ids; copyProxies is kept for the physical
     * properties, which are copied by the storage design.
     */
    public void copy(Table target, Map copyMap, boolean copyIDs, boolean copyProxies) {
        super.copy(target);
        target.setSchemaObject(getSchemaObject());
        target.setUserDefinedSQL(getUserDefinedSQL());
        target.setMaterializedQueryTable(isMaterializedQueryTable());
        target.setOnPrebuiltTable(isOnPrebuiltTable());
        // The table is mapped first so copyMap holds every original next to its copy.
        copyMap.put(this, target);
        // Columns must be copied before indexes: copyTo looks up column copies in copyMap, and
        // without them the new indexes would point at this table's columns.
        for (ContainedObject obj : elements) {
            Column column = (Column) obj;
            Column copy = target.createColumn(column.getName());
            column.copy(copy);
            if (copyIDs) {
                // With copyIDs the original and its copy share an id.
                copy.setObjectID(column.getObjectID());
            }
            copyMap.put(column, copy);
        }
        for (KeyObject key : keys) {
            // Foreign keys are left to copyForeignKeys, which needs the columns and keys of all
            // copied tables already in copyMap.
            if (key.isFK() || !(key instanceof Index)) {
                continue;
            }
            Index index = (Index) key;
            Index copy = target.createIndex();
            index.copyTo(copy, copyMap);
            if (copyIDs) {
                copy.setObjectID(index.getObjectID());
            }
            copyMap.put(index, copy);
        }
        for (TableLevelConstraint tc : checkConstraints) {
            // Check constraints get fresh local ids even when copyIDs is set.
            TableLevelConstraint copy = target.createCheckConstraint(tc.getName(), tc.getRule());
            copyMap.put(tc, copy);
        }
    }

    /**
     * Copies the foreign keys into target, which copy made from this table. Referenced keys that
     * were copied too are replaced by their copies.
     */
    public void copyForeignKeys(Table target, Map copyMap) {
        for (Iterator<FKIndexAssociation> it = getFKAssociationsList().iterator(); it.hasNext();) {
            FKIndexAssociation fk = it.next();
            KeyObject remote = fk.getRemoteIndex();
            // A referenced key that was copied is swapped for its copy. Otherwise the copy still
            // refers to the original key.
            KeyObject remoteCopy = remote == null ? null : (KeyObject) copyMap.get(remote);
            FKIndexAssociation copy;
            if (remote != null) {
                copy = target.addFK(remoteCopy != null ? remoteCopy : remote);
            } else {
                // With no referenced key, the reference is carried by names only: table, key and
                // columns.
                copy = getRelationalModel().createForeignKey();
                copy.setContainerWithKeyObject(target);
                copy.addToTable();
                copy.setReferredTableLongName(fk.getReferredTableLongName());
                copy.setReferredKeyName(fk.getReferredKeyName());
                copy.setReferredColumnNames(fk.getReferredColumnNames());
            }
            fk.copy(copy);
            copy.setDeleteRule(fk.getDeleteRule());
            // The local index name is copied so the copy does not keep a generated one.
            copy.getLocalFKIndex().setName(fk.getLocalFKIndex().getName());
            for (Iterator cit = fk.getLocalFKIndex().getElementsCollection().iterator(); cit.hasNext();) {
                Column column = (Column) cit.next();
                Column colCopy = (Column) copyMap.get(column);
                // Columns without a copy are skipped, so the copied key may have fewer columns.
                if (colCopy != null) {
                    FKElement ref = column.getReferencedColumn(fk);
                    Object refCopy = ref == null ? null : copyMap.get(ref);
                    // The referenced column is replaced by its copy only when copyMap holds an
                    // FKElement for it.
                    colCopy.addFKAssociation(refCopy instanceof FKElement ? (FKElement) refCopy : ref, copy);
                    copy.getLocalFKIndex().add(colCopy);
                }
            }
            copyMap.put(fk, copy);
        }
    }

    @Override
    public String getFCObjectType() {
        return getObjectTypeName();
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        return "T"; //NOT !10n
    }

    @Override
    public boolean hasProxyToDelete() {
        // A table always has proxies to delete.
        return true;
    }
}
