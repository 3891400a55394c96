/*
 * Manages the relational part of a design. It creates its object sets on first request: tables,
 * views, columns, column views, foreign keys, arcs, schemas, type substitutions, notes and an
 * index placeholder collection. On creation each set gets the shared design, a display name and,
 * for most of them, this part as parent and listener. Factory, lookup, search and import methods
 * all reach the sets through these getters. Storage methods describe how the part is saved and
 * rebuilt, with file paths that depend on the version the design was loaded from. The part also
 * keeps import context: connection and DDL file stamps, each with a selected index.
 */
package oracle.dbtools.crest.model.design.relational;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.imports.DBConnectionStamp;
import oracle.dbtools.crest.imports.DDLFileStamp;
import oracle.dbtools.crest.imports.metadata.DiagramProcessor;
import oracle.dbtools.crest.model.IndexAndConstraintNameController;
import oracle.dbtools.crest.model.Messages;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.ModelObjectSet;
import oracle.dbtools.crest.model.ModelObjectSetEvent;
import oracle.dbtools.crest.model.ModelObjectSetListener;
import oracle.dbtools.crest.model.NameSpaceController;
import oracle.dbtools.crest.model.ObjectChangeEvent;
import oracle.dbtools.crest.model.SetEvent;
import oracle.dbtools.crest.model.SetListener;
import oracle.dbtools.crest.model.StorableObject;
import oracle.dbtools.crest.model.TypeSubstitution;
import oracle.dbtools.crest.model.TypeSubstitutionSet;
import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignObjectCollection;
import oracle.dbtools.crest.model.design.DesignObjectSet;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.Note;
import oracle.dbtools.crest.model.design.NoteSet;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.datatypes.CollectionType;
import oracle.dbtools.crest.model.design.datatypes.DistinctType;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageDesignFactory;
import oracle.dbtools.crest.model.design.storage.StorageDesignSet;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.StorageDesignOraclev9i;
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.relational.DPVRelational;
import oracle.dbtools.crest.swingui.relational.DPVRelationalSubView;
import oracle.dbtools.crest.swingui.search.SearchSet;
import oracle.dbtools.crest.swingui.wizards.reports.ReportConstants;

/** 
     * The RelationalDesign is a centralized storage mechanism for any
     * object that is used to create a relational DB definition.
     */
public class RelationalDesign extends DesignPart implements SetListener, ModelObjectSetListener {
    public static final String OBJECT_TYPE_NAME = "RelationalModel";
    /**
     * Each set name below is a localized display string taken from Messages and given to its set
     * when the set getter first builds it; OBJECT_TYPE_NAME and DIAGRAM_SET_NAME are fixed strings
     * instead.
     */
    public static final String TABLE_SET_NAME = Messages.getString("RelationalDesign.Tables");
    public static final String SCHEMA_SET_NAME = Messages.getString("RelationalDesign.Schemas");
    public static final String FK_SET_NAME = Messages.getString("RelationalDesign.ForeignKeys");
    public static final String TYPE_SUBSTITUTION_NAME = Messages.getString("RelationalDesign.TypeSubstitutions");
    public static final String INDEX_SET_NAME = Messages.getString("RelationalDesign.Indexes");
    public static final String COLUMN_SET_NAME = Messages.getString("RelationalDesign.Columns");
    public static final String COLUMN_VIEW_SET_NAME = Messages.getString("RelationalDesign.ColumnViews");
    public static final String VIEW_SET_NAME = Messages.getString("RelationalDesign.Views");
    public static final String NOTE_SET_NAME = Messages.getString("RelationalDesign.Notes");
    public static final String IMAGE_SET_NAME = Messages.getString("RelationalDesign.Images");
    public static final String MEASUREMENT_SET_NAME = Messages.getString("RelationalDesign.Measurement");
    public static final String ARC_SET_NAME = Messages.getString("RelationalDesign.Arcs");
    public static final String DIAGRAM_SET_NAME = "Diagrams";
    /** 
         * Don't include this in prop names
         */
    private RDBMSSite selectedRDBMSSite;
    /**
     * Kept apart from the import stamp list. createRedirectConnectionStamp returns a new stamp
     * without storing it here; only setRedirectConnectionStamp fills this field.
     */
    private DBConnectionStamp redirectConnectionStamp;
    /** 
         * should use new column method with templateTableID
         */
    private boolean useTemplateTable = false;
    /**
     * Stored and returned unchanged by its accessors; nothing in this class checks it against the
     * table set.
     */
    private String templateTableID;
    public static final String TEMPLATE_COL_PROP = "ctemplateID";
    /** 
         * The following context is for remembering things in the use sessions
         */
    private List<DBConnectionStamp> importConnectionStamps = new ArrayList<DBConnectionStamp>();
    /**
     * Position in importConnectionStamps of the chosen stamp; -1 means none is chosen, the same
     * value getImportConnectionStamp and findImportConnectionStamp use for no position.
     */
    private int importConnectionStampIndex = -1;
    private List<DDLFileStamp> importDDLFileStamps = new ArrayList<DDLFileStamp>();
    /**
     * Starts at -1, the same no-selection value used for connection stamps.
     */
    private int importDDLFileStampIndex = -1;
    private SchemaObjectSet schemas;
    private TableSet tables;
    private TableViewSet tableViews;
    private FKIndexAssociationSet foreignKeys;
    private FKArcSet fKArcs;
    private StorageDesignSet storageDesigns;
    /**
     * Plain reference to the design an import writes into, read and written only through its
     * accessors.
     */
    private RelationalDesign importTo = null;
    private TableSet tableSet;
    private ColumnSet columnSet;
    private ColumnViewSet columnViewSet;
    private TableViewSet viewSet;
    private FKIndexAssociationSet fkAssociationSet;
    private TypeSubstitutionSet typeSubstitutionSet;
    /** 
     * Place holder DO set for indexes that are not associated
with a specific table.
     */
    private DesignObjectCollection indexOnlySet;
    private FKArcSet arcSet;
    private SchemaObjectSet schemaObjectSet;
    /**
     * Built on first request by its getter unless a caller first supplies one through the setter,
     * which replaces any lazily built instance.
     */
    private IndexAndConstraintNameController indexAndConstraintNameController;
    private NameSpaceController tablesAndViewsNameController;
    /**
     * Null until getStorageDesignFactory first runs; the constructor makes that call, so after
     * construction it is always set.
     */
    private StorageDesignFactory storageDesignFactory = null;
    /**
     * Plain reference to another relational design, held and returned as given.
     */
    private RelationalDesign relatedSyncModel;
    private NoteSet noteSet;

    /**
     * setDesign runs before anything else so that every set built later copies a real design
     * through getDesign() when it is first created.
     */
    public RelationalDesign(Design design) {
        super();
        setDesign(design);
        // Builds the storage design factory at once and makes this part the parent of the
        // factory's storage design collection.
        getStorageDesignFactory().getSorageDesigns().setParent(this);
    }

    /** 
         * @return Returns the storageDesignFactory.
         */
    public StorageDesignFactory getStorageDesignFactory() {
        // Built on the first call with this part as owner; later calls return the same instance.
        if (this.storageDesignFactory == null) {
            this.storageDesignFactory = new StorageDesignFactory(this);
        }
        return storageDesignFactory;
    }

    /** 
         * Sets the selectedRDBMSSite property based on the
         * physical model.
         */
    public void setSelectedRDBMSSite(RDBMSSite selectedRDBMSSite) {
        this.selectedRDBMSSite = selectedRDBMSSite;
    }

    /** Sets the useTemplateTable property. */
    public void setUseTemplateTable(boolean useTemplateTable) {
        this.useTemplateTable = useTemplateTable;
    }

    /** Gets the TemplateTableID property. */
    public String getTemplateTableID() {
        return this.templateTableID;
    }

    /** Sets the TemplateTableID property. */
    public void setTemplateTableID(String templateTableID) {
        this.templateTableID = templateTableID;
    }

    /**
     * Returns a fresh stamp without adding it to importDDLFileStamps, unlike
     * createImportConnectionStamp, which appends its stamp to the connection list.
     */
    public DDLFileStamp createImportDDLFileStamp() {
        DDLFileStamp df = new DDLFileStamp();
        return df;
    }

    /** 
         * Create a new table. Adds the new table to the design and fires change
         * events.
         * @return Returns the table.
         */
    public Table createTable() {
        // Passes a null id to the table set. createObject calls the same set method with a saved
        // object ID when rebuilding from storage.
        return getTableSet().createTable(null);
    }

    /** 
         * Create a new table. Adds the new table to the design and fires change
         * events.
         * @param name The name to set.
         * @return Returns the table.
         */
    public Table createTable(String name) {
        // The table is created and placed in the set by createTable() first, and only then
        // renamed.
        Table table = createTable();
        table.setName(name);
        return table;
    }

    /** 
         * Create a new fk.
         * @return Returns the foreign key.
         */
    public FKIndexAssociation createForeignKey() {
        // Builds the association directly with this part as owner rather than through a set method
        // as tables and views do; createObject rebuilds saved foreign keys the same way and then
        // sets the ID.
        FKIndexAssociation fk = new FKIndexAssociation(this);
        return fk;
    }

    /** 
         * Create a new view. Adds the new view to the design and fires change
         * events.
         * @return Returns the view.
         */
    public TableView createTableView() {
        // Same null-id pattern as createTable, applied to the view set.
        return getTableViewSet().createTableView(null);
    }

    /** 
         * Create a new view. Adds the new view to the design and fires change
         * events.
         * @param name The name to set.
         * @return Returns the view.
         */
    public TableView createTableView(String name) {
        // The view is created through createTableView() first and renamed afterwards.
        TableView tableView = createTableView();
        tableView.setName(name);
        return tableView;
    }

    /** 
         * Create a new SchemaObject. Adds the new schema to the design and fires
         * change events.
         * @return Returns the SchemaObject.
         */
    public SchemaObject createSchemaObject() {
        // Null id as in the other create methods; createObject passes a saved ID to the same set
        // method.
        return getSchemaObjectSet().createSchemaObject(null);
    }

    /** 
         * Create a new FKArc. Adds the new arc to the design and fires change
         * events.
         * @return Returns the FKArc
         */
    public FKArc createArc() {
        // Goes through getArcSet, so the arc set is built on first use if needed.
        return getArcSet().createArc(null);
    }

    /** 
         * Create a new FKArc. Adds the new arc to the design and fires change
         * events.
         * @param name The name to set.
         * @return Returns the FKArc
         */
    public FKArc createArc(String name) {
        // Calls the arc set directly with a null id, the same as createArc(), then applies the
        // name.
        FKArc arc = getArcSet().createArc(null);
        arc.setName(name);
        return arc;
    }

    /** used for initial creation only */
    public FKArc recreateArc(String id) {
        // Passes the caller's id through, so the arc keeps the given object ID instead of one
        // chosen by the set.
        return getArcSet().createArc(id);
    }

    /** Create a new FKArc from selected items. */
    public FKArc createArc(Object[] selectedObjects) {
        // The selection may mix many kinds of objects; only FKContainer entries (tables) and
        // FKIndexAssociation entries (foreign keys) are used. The result comes from one of two
        // cases below, or is null.
        List tables = getSelectedTables(selectedObjects);
        List sel_fkeys = getSelectedFKeys(selectedObjects);
        // When only foreign keys are selected, the container owning the first key stands in as the
        // selected table. Example: selecting fk1 and fk2 that both belong to table A gives tables
        // = [A].
        if (tables.size() == 0 && sel_fkeys.size() > 0) {
            tables.add(((FKIndexAssociation)sel_fkeys.get(0)).getContainerWithKeyObject());
        }
        // Case 1: one table, and the keys it owns among the selection form a group. The arc is
        // attached to that table and collects its outgoing keys.
        if (tables.size() == 1) {
            /**
                 * There is only one table selected. Create arc that has all
                 * foreign keys as source arc.
                 */
            FKContainer table = (FKContainer)tables.get(0);
            List fkeys = getSelectedFKeys(selectedObjects, table);
            // Both tests are needed: an arc needs at least two keys, and equal counts mean no
            // selected key belongs to some other table. Example: A owns fk1 and fk2, both
            // selected, gives an arc on A; selecting only fk1 fails the first test.
            if (fkeys.size() > 1 && fkeys.size() == sel_fkeys.size()) {
                FKArc arc = createArc();
                table.addArc(arc);
                Iterator it = fkeys.iterator();
                while (it.hasNext()) {
                    FKIndexAssociation fkey = (FKIndexAssociation)it.next();
                    arc.addFkey(fkey);
                }
                // The arc is registered with the views only after every key has been added to it.
                arc.addToAllDPVs();
                return arc;
            }
        }
        // Case 2, reached when case 1 did not return. Example: fk1 on A and fk2 on B, both
        // referencing C, with nothing else selected. tables holds only A, and A owns just one of
        // the selected keys, so case 1 fails. The distinct remote tables come to {C}, so one arc
        // on C groups fk1 and fk2.
        if (tables.size() == 1 && sel_fkeys.size() > 1) {
            /**
                 * More tables associated with selected fkey.
                 * Create arc from selected fkey if they point to one table.
                 */
            List list = new ArrayList();
            for (int i = 0; i < sel_fkeys.size(); i++) {
                FKIndexAssociation fk = (FKIndexAssociation)sel_fkeys.get(i);
                ContainerWithKeyObject table = fk.getRemoteTable();
                // contains uses equals, so several keys referencing the same table add that table
                // once; a single entry at the end means every key points to one table.
                if (!list.contains(table)) {
                    list.add(table);
                }
            }
            if (list.size() == 1) {
                FKArc arc = createArc();
                // Flagged reverse because the arc is attached to the referenced table rather than
                // to the tables that own the keys.
                arc.setReverse(true);
                FKContainer table = (FKContainer)list.get(0);
                table.addArc(arc);
                Iterator it = sel_fkeys.iterator();
                while (it.hasNext()) {
                    FKIndexAssociation fkey = (FKIndexAssociation)it.next();
                    arc.addFkey(fkey);
                }
                arc.addToAllDPVs();
                return arc;
            }
        }
        // Null when neither case applies: for example a single key, keys referencing different
        // tables, or two or more tables selected.
        return null;
    }

    /**
     * Keeps selection order. Each filter helper scans the whole array once and builds a new list
     * that its caller may change.
     */
    private List getSelectedTables(Object[] selectedObjects) {
        List list = new ArrayList();
        for (int i = 0; i < selectedObjects.length; i++) {
            Object object = selectedObjects[i];
            if (object instanceof FKContainer) {
                list.add(object);
            }
        }
        return list;
    }

    /**
     * Filters the selection down to FKArc entries, in selection order.
     */
    private List getSelectedArcs(Object[] selectedObjects) {
        List list = new ArrayList();
        for (int i = 0; i < selectedObjects.length; i++) {
            Object object = selectedObjects[i];
            if (object instanceof FKArc) {
                list.add(object);
            }
        }
        return list;
    }

    /**
     * Collects every selected foreign key, whatever table owns it; createArc compares its size
     * with the per-table filter below.
     */
    private List getSelectedFKeys(Object[] selectedObjects) {
        List list = new ArrayList();
        for (int i = 0; i < selectedObjects.length; i++) {
            Object object = selectedObjects[i];
            if (object instanceof FKIndexAssociation) {
                list.add(object);
            }
        }
        return list;
    }

    /**
     * Compares by identity: a key counts only if its owning container is this exact table
     * instance.
     */
    private List getSelectedFKeys(Object[] selectedObjects, FKContainer table) {
        List list = new ArrayList();
        for (int i = 0; i < selectedObjects.length; i++) {
            Object object = selectedObjects[i];
            if (object instanceof FKIndexAssociation) {
                FKIndexAssociation fkey = (FKIndexAssociation)object;
                if (fkey.getContainerWithKeyObject() == table) {
                    list.add(fkey);
                }
            }
        }
        return list;
    }

    public void addToArc(Object[] selectedObjects) {
    }

    public void removeFromArc(Object[] selectedObjects) {
    }

    /** 
         * This allows for the setting of the name.
         * @param name
         * @return
         */
    public SchemaObject createSchemaObject(String name) {
        SchemaObject schemaObject = createSchemaObject();
        schemaObject.setName(name);
        return schemaObject;
    }

    /** 
         * Gets the arcSet property.
         */
    public FKArcSet getArcSet() {
        // Unlike the other set getters, the arc set gets neither a name, a parent nor this part as
        // listener; only the design is copied.
        if (fKArcs == null) {
            fKArcs = new FKArcSet(this);
            fKArcs.setDesign(getDesign());
        }
        return fKArcs;
    }

    /** 
         * Gets the sorageDesigns property.
         */
    public StorageDesignSet getSorageDesigns() {
        // A StorageDesignSet of its own, separate from the one held by the storage design factory;
        // the constructor sets the parent on the factory's set, not on this one.
        if (storageDesigns == null) {
            storageDesigns = new StorageDesignSet();
            storageDesigns.setDesign(getDesign());
        }
        return storageDesigns;
    }

    /** 
         * Gets the tableSet property.
         */
    public TableSet getTableSet() {
        // First access builds the set and wires it: same design, localized name, this part as
        // listener and parent. Every method in this class reaches the table set through this
        // getter, so the field is never null when used.
        if (tableSet == null) {
            tableSet = new TableSet(this);
            tableSet.setDesign(getDesign());
            tableSet.setName(TABLE_SET_NAME);
            tableSet.addSetListener(this);
            tableSet.setParent(this);
        }
        return tableSet;
    }

    /** 
         * Gets the SchemaObjectSet property.
         */
    public SchemaObjectSet getSchemaObjectSet() {
        // Same lazy wiring as the table set, with the schema set name.
        if (schemaObjectSet == null) {
            schemaObjectSet = new SchemaObjectSet(this);
            schemaObjectSet.setDesign(getDesign());
            schemaObjectSet.setName(SCHEMA_SET_NAME);
            schemaObjectSet.addSetListener(this);
            schemaObjectSet.setParent(this);
        }
        return schemaObjectSet;
    }

    /** 
         * Gets the viewSet property.
         */
    public TableViewSet getTableViewSet() {
        // Same lazy wiring; the order of parent, listener and name calls differs from the table
        // set, but each runs before the set is returned.
        if (viewSet == null) {
            viewSet = new TableViewSet(this);
            viewSet.setDesign(getDesign());
            viewSet.setParent(this);
            viewSet.addSetListener(this);
            viewSet.setName(VIEW_SET_NAME);
        }
        return viewSet;
    }

    /**
     * Lazily built foreign key set, wired like the table set.
     */
    public FKIndexAssociationSet getFKIndexAssociationSet() {
        if (fkAssociationSet == null) {
            fkAssociationSet = new FKIndexAssociationSet(this);
            fkAssociationSet.setDesign(getDesign());
            fkAssociationSet.setName(FK_SET_NAME);
            fkAssociationSet.setParent(this);
            fkAssociationSet.addSetListener(this);
        }
        return fkAssociationSet;
    }

    /**
     * The field has the general TypeSubstitutionSet type, but the instance built here is the
     * relational subclass.
     */
    public TypeSubstitutionSet getTypeSubstitutionSet() {
        if (typeSubstitutionSet == null) {
            typeSubstitutionSet = new RelTypeSubstitutionSet(this);
            typeSubstitutionSet.setDesign(getDesign());
            typeSubstitutionSet.setName(TYPE_SUBSTITUTION_NAME);
            typeSubstitutionSet.setParent(this);
            typeSubstitutionSet.addSetListener(this);
        }
        return typeSubstitutionSet;
    }

    /** Creates a new TypeSubstitution */
    public TypeSubstitution createTypeSubstitution() {
        // Null id here; the overload below passes a caller's ID.
        return getTypeSubstitutionSet().createTypeSubstitution(null);
    }

    /** 
     * this is used to create a TypeSubstitution with a specific objectID 
     * When recreating an 
object from data 
store for example 
 */
    public TypeSubstitution createTypeSubstitution(String id) {
        return getTypeSubstitutionSet().createTypeSubstitution(id);
    }

    @Override
    public String getObjectTypeName() {
        return null;
    }

    @Override
    public String getIDPrefix() {
        return null;
    }

    @Override
    protected void fireChange(ObjectChangeEvent event) {
    }

    @Override
    public void changed(DesignObjectSet set, SetEvent event) {
    }

    /** 
         * Implementation required for saving.
         */
    @Override
    public List getStorableSets() {
        // Five sets are listed, in the order schemas, tables, views, foreign keys, arcs. Columns,
        // column views, type substitutions and notes are not in this list.
        List list = new ArrayList();
        list.add(getSchemaObjectSet());
        list.add(getTableSet());
        list.add(getTableViewSet());
        list.add(getFKIndexAssociationSet());
        list.add(getArcSet());
        return list;
    }

    /** @return Returns the importTo. */
    public RelationalDesign getImportTo() {
        return importTo;
    }

    /** @param importTo The importTo to set. */
    public void setImportTo(RelationalDesign importTo) {
        this.importTo = importTo;
    }

    /** @return Returns the importConnectionStamps. */
    public List<DBConnectionStamp> getImportConnectionStamps() {
        return importConnectionStamps;
    }

    /** @param importConnectionStamps The importConnectionStamps to set. */
    public void setImportConnectionStamps(List<DBConnectionStamp> importConnectionStamps) {
        // Replaces the list reference itself; later appends and lookups work on the list the
        // caller passed in.
        this.importConnectionStamps = importConnectionStamps;
    }

    /**
     * Appends without checking for an existing connection name and without marking the part dirty,
     * unlike addImportConnectionStamp.
     */
    public DBConnectionStamp createImportConnectionStamp() {
        DBConnectionStamp stamp = new DBConnectionStamp();
        importConnectionStamps.add(stamp);
        return stamp;
    }

    public DBConnectionStamp getImportConnectionStamp(int index) {
        // Valid positions run from 0 to size minus 1. The value -1, a position past the end, or an
        // empty list each give null. Example: with two stamps, index 2 returns null.
        if (!importConnectionStamps.isEmpty() && index != -1 && index < importConnectionStamps.size()) {
            return importConnectionStamps.get(index);
        }
        return null;
    }

    public void setImportConnectionStamp(DBConnectionStamp stamp, int index) {
        // Same bounds as the getter. An out-of-range index is ignored without notice, so this
        // method never grows the list.
        if (!importConnectionStamps.isEmpty() && index != -1 && index < importConnectionStamps.size()) {
            importConnectionStamps.set(index, stamp);
        }
    }

    /**
     * Linear search by exact, case-sensitive connection name. Returns the position of the first
     * match, or -1 when the name is null or not present.
     */
    public int findImportConnectionStamp(String importConnectionName) {
        if (importConnectionName != null) {
            for (int i = 0; i < importConnectionStamps.size(); i++) {
                DBConnectionStamp stamp = importConnectionStamps.get(i);
                if (importConnectionName.equals(stamp.getConnName())) return i;
            }
        }
        return -1;
    }

    /**
     * Duplicate names are not appended: the position of the existing entry comes back and the
     * dirty flag is left unchanged. Example: adding a stamp named X to [A, B] appends it, marks
     * the part dirty and returns 2; adding another X later returns 2 again.
     */
    public int addImportConnectionStamp(DBConnectionStamp importConnectionStamp) {
        int index = findImportConnectionStamp(importConnectionStamp.getConnName());
        if (index == -1) {
            importConnectionStamps.add(importConnectionStamp);
            index = importConnectionStamps.size() - 1;
            setDirty(true);
        }
        return index;
    }

    /** @return Returns the importConnectionStampIndex. */
    public int getImportConnectionStampIndex() {
        return importConnectionStampIndex;
    }

    /** @param index The importConnectionStampIndex to set. */
    public void setImportConnectionStampIndex(int index) {
        importConnectionStampIndex = index;
    }

    /** @return Returns the redirectConnectionStamp. */
    public DBConnectionStamp getRedirectConnectionStamp() {
        return redirectConnectionStamp;
    }

    /** @param stamp The redirectConnectionStamp to set. */
    public void setRedirectConnectionStamp(DBConnectionStamp stamp) {
        this.redirectConnectionStamp = stamp;
    }

    /**
     * Returns a new stamp without storing it; a caller keeps it through
     * setRedirectConnectionStamp.
     */
    public DBConnectionStamp createRedirectConnectionStamp() {
        return new DBConnectionStamp();
    }

    /** @return Returns the importDDLFileStamps. */
    public List<DDLFileStamp> getImportDDLFileStamps() {
        return importDDLFileStamps;
    }

    /** @return all objects imported */
    public List getAllImportedObjects() {
        // Covers the five storable sets plus columns, column views and type substitutions,
        // concatenated in that order.
        List list = new ArrayList();
        list.addAll(getImportedObjects(getSchemaObjectSet()));
        list.addAll(getImportedObjects(getTableSet()));
        list.addAll(getImportedObjects(getTableViewSet()));
        list.addAll(getImportedObjects(getFKIndexAssociationSet()));
        list.addAll(getImportedObjects(getArcSet()));
        list.addAll(getImportedObjects(getColumnSet()));
        list.addAll(getImportedObjects(getColumnViewSet()));
        list.addAll(getImportedObjects(getTypeSubstitutionSet()));
        return list;
    }

    /**
     * Overload for DesignObjectSet. The ModelObjectSet overload below applies the same test, and
     * Java picks between them by the static type of the argument.
     */
    private List getImportedObjects(DesignObjectSet set) {
        List list = new ArrayList();
        for (int i = 0; i < set.size(); i++) {
            ModelObject obj = set.getElement(i);
            // An object counts as imported when its source connection name is not the empty
            // string.
            if (!obj.getSourceConnName().equals("")) {
                list.add(obj);
            }
        }
        return list;
    }

    private List getImportedObjects(ModelObjectSet set) {
        List list = new ArrayList();
        for (int i = 0; i < set.size(); i++) {
            ModelObject obj = set.getElement(i);
            if (!obj.getSourceConnName().equals("")) {
                list.add(obj);
            }
        }
        return list;
    }

    /** @return Returns the columnSet. */
    public ColumnSet getColumnSet() {
        // Lazily built column set, wired like the table set.
        if (columnSet == null) {
            columnSet = new ColumnSet(this);
            columnSet.setDesign(getDesign());
            columnSet.setName(COLUMN_SET_NAME);
            columnSet.setParent(this);
            columnSet.addSetListener(this);
        }
        return columnSet;
    }

    /** @return Returns the columnViewSet. */
    public ColumnViewSet getColumnViewSet() {
        // Lazily built column view set, wired like the table set.
        if (columnViewSet == null) {
            columnViewSet = new ColumnViewSet(this);
            columnViewSet.setDesign(getDesign());
            columnViewSet.setName(COLUMN_VIEW_SET_NAME);
            columnViewSet.setParent(this);
            columnViewSet.addSetListener(this);
        }
        return columnViewSet;
    }

    /** @return Returns the indexAndConstraintNameController. */
    public IndexAndConstraintNameController getIndexAndConstraintNameController() {
        // Built on first request; a controller passed to the setter replaces it entirely.
        if (indexAndConstraintNameController == null) {
            indexAndConstraintNameController = new IndexAndConstraintNameController();
        }
        return indexAndConstraintNameController;
    }

    /** @param indexAndConstraintNameController The indexAndConstraintNameController to set. */
    public void setIndexAndConstraintNameController(IndexAndConstraintNameController indexAndConstraintNameController) {
        this.indexAndConstraintNameController = indexAndConstraintNameController;
    }

    /** @return Returns the tablesAndViewsNameController. */
    public NameSpaceController getTablesAndViewsNameController() {
        // Name space controller for tables and views, built on first use; it has no setter.
        if (tablesAndViewsNameController == null) {
            tablesAndViewsNameController = new NameSpaceController();
        }
        return tablesAndViewsNameController;
    }

    public GlobalIndexSet getGlobalIndexSet() {
        // Delegates to the table set, which owns the global index set.
        return getTableSet().getGlobalIndexSet();
    }

    /** 
     * this is a new place for DOs that are indexes without a related table
 */
    public DesignObjectCollection getIndexOnlyPlaceHolderSet() {
        // Unlike the typed sets, this is a generic collection that learns its element class
        // through setElementDescriptor. It gets a name and a parent but no listener.
        if (this.indexOnlySet == null) {
            this.indexOnlySet = new DesignObjectCollection();
            indexOnlySet.setDesign(getDesign());
            indexOnlySet.setName(INDEX_SET_NAME);
            indexOnlySet.setElementDescriptor(oracle.dbtools.crest.model.design.relational.IndexSet.class);
            indexOnlySet.setParent(this);
        }
        return this.indexOnlySet;
    }

    /** @return Returns the selectedRDBMSSite property. */
    @Override
    public RDBMSSite getSelectedRDBMSSite() {
        // The first call without a chosen site falls back to the design's default site and caches
        // it. Later changes to the default do not affect this part once the value has been read.
        if (selectedRDBMSSite == null) {
            selectedRDBMSSite = getDesign().getRDBMSSiteSet().getDefaultRDBMSSite();
        }
        return selectedRDBMSSite;
    }

    public StorageDesign getStorageDesign(RDBMSSite site) {
        // The factory maps each site to its storage design.
        StorageDesign storageDesign = getStorageDesignFactory().getStorageDesign(site);
        return storageDesign;
    }

    public StorageDesign getStorageDesign() {
        // Uses the selected site, which may be the cached default.
        return getStorageDesign(getSelectedRDBMSSite());
    }

    /** @return Returns the relatedSyncModel. */
    public RelationalDesign getRelatedSyncModel() {
        return relatedSyncModel;
    }

    /** @param relatedSyncModel The relatedSyncModel to set. */
    public void setRelatedSyncModel(RelationalDesign relatedSyncModel) {
        this.relatedSyncModel = relatedSyncModel;
    }

    /**
     * Returns the first primary or unique key whose columns match the given names position by
     * position, ignoring case. Example: [ID, CODE] matches a key on (id, code) but not one on
     * (code, id) or (id). Null when schema or table is null, columns is empty, or no key matches.
     */
    public KeyObject getViewIndexByMatchingColumns(String schema, String table, List<String> columns) {
        if (schema != null && table != null && !columns.isEmpty()) {
            Object[] keys = getPKUK(schema, table);
            for (int i = 0; i < keys.length; i++) {
                FKElement[] keyColumns = (FKElement[])((KeyObject)keys[i]).getColumns();
                // Lengths are compared first, so the loop below never indexes past keyColumns.
                if (keyColumns.length == columns.size()) {
                    boolean mismatch = false;
                    for (int j = 0; j < columns.size(); j++) {
                        if (!columns.get(j).equalsIgnoreCase(keyColumns[j].getName())) {
                            mismatch = true;
                            break;
                        }
                    }
                    if (!mismatch) {
                        return (KeyObject)keys[i];
                    }
                }
            }
        }
        return null;
    }

    /** @return Returns array of all PKs and UKs in a table or view named schema and tableName
     */
    public Object[] getPKUK(String schema, String tableName) {
        ArrayList list = new ArrayList();
        // Tables are searched first; a view with the same schema and name is used only when no
        // table matches.
        FKContainer fkc = getTableSet().getBySchemaAndName(schema, tableName);
        if (fkc == null) {
            fkc = (FKContainer)getTableViewSet().getBySchemaAndName(schema, tableName);
        }
        if (fkc != null) {
            KeyObject[] keys = fkc.getKeys();
            for (int i = 0; i < keys.length; i++) {
                // Keeps only primary and unique keys. The result is an Object array, empty when
                // neither a table nor a view is found.
                if (keys[i].isPK() || keys[i].isUnique()) list.add(keys[i]);
            }
        }
        return list.toArray();
    }

    /**
     * Builds a new collection on each call from the global index set, leaving out indexes whose
     * isFK is true.
     */
    public DesignObjectCollection getIndexesWithoutFKIndexes() {
        DesignObjectCollection l = new DesignObjectCollection();
        for (Iterator it = getTableSet().getGlobalIndexSet().iterator(); it.hasNext(); ) {
            Index idx = (Index)it.next();
            if (!idx.isFK()) l.add(idx);
        }
        return l;
    }

    @Override
    public List getSearchableSets() {
        // The non-global form, which also adds domains and data types.
        return getSearchableSets(false);
    }

    /** 
     * Gets a list of SearchSet objects for tables, views, columns, schemas in
     * this model.
     * @return Returns a list of SearchSet objects for tables, columns, views,
     * schemas.
     */
    public List getSearchableSets(boolean global) {
        // Each SearchSet pairs a display name from ReportConstants.classToNameMap with the element
        // class, this part and the collection to search. Indexes use getIndexesWithoutFKIndexes,
        // so FK indexes are not searched. When global is true, the design-wide domain and data
        // type sets are left out.
        List<SearchSet> sets = new ArrayList<SearchSet>();
        sets.add(new SearchSet(ReportConstants.classToNameMap.get(Table.class), Table.class, this, getTableSet()));
        sets.add(new SearchSet(ReportConstants.classToNameMap.get(Column.class), Column.class, this, getColumnSet()));
        sets.add(new SearchSet(ReportConstants.classToNameMap.get(ColumnView.class), ColumnView.class, this, getColumnViewSet()));
        sets.add(new SearchSet(ReportConstants.classToNameMap.get(TableView.class), TableView.class, this, getTableViewSet()));
        sets.add(new SearchSet(ReportConstants.classToNameMap.get(FKIndexAssociation.class), FKIndexAssociation.class, this, getFKIndexAssociationSet()));
        sets.add(new SearchSet(ReportConstants.classToNameMap.get(Index.class), Index.class, this, getIndexesWithoutFKIndexes()));
        sets.add(new SearchSet(ReportConstants.classToNameMap.get(SchemaObject.class), SchemaObject.class, this, getSchemaObjectSet()));
        sets.add(new SearchSet(ReportConstants.classToNameMap.get(FKArc.class), FKArc.class, this, getArcSet()));
        if (!global) {
            sets.add(new SearchSet(ReportConstants.classToNameMap.get(Domain.class), Domain.class, this, getDesign().getDomainSet()));
            sets.add(new SearchSet(ReportConstants.classToNameMap.get(StructuredType.class), StructuredType.class, this, getDesign().getDataTypesDesign().getStructuredTypeSet()));
            sets.add(new SearchSet(ReportConstants.classToNameMap.get(CollectionType.class), CollectionType.class, this, getDesign().getDataTypesDesign().getCollectionTypeSet()));
            sets.add(new SearchSet(ReportConstants.classToNameMap.get(DistinctType.class), DistinctType.class, this, getDesign().getDataTypesDesign().getDistinctTypeSet()));
        }
        // Only storage designs that are open and belong to one of the three Oracle subclasses add
        // their own searchable sets; any other open storage design adds nothing.
        StorageDesign[] storageDesigns = getStorageDesignFactory().getOpenStorageDesigns();
        for (int i = 0; i < storageDesigns.length; i++) {
            StorageDesign sd = storageDesigns[i];
            if (sd.isOpen()) {
                if (sd instanceof StorageDesignOraclev9i) {
                    StorageDesignOraclev9i sdo = (StorageDesignOraclev9i)sd;
                    sets.addAll(sdo.getSearchableSets());
                } else if (sd instanceof StorageDesignOraclev10g) {
                    StorageDesignOraclev10g sdo = (StorageDesignOraclev10g)sd;
                    sets.addAll(sdo.getSearchableSets());
                } else if (sd instanceof StorageDesignOraclev11g) {
                    StorageDesignOraclev11g sdo = (StorageDesignOraclev11g)sd;
                    sets.addAll(sdo.getSearchableSets());
                }
            }
        }
        return sets;
    }

    @Override
    public void changed(ModelObjectSet set, ModelObjectSetEvent event) {
    }

    /**
     * Maps a saved type name, ignoring case, to the set method that rebuilds the object with its
     * saved ID; the names match the values of getFolderToTypeMap. An unknown type returns null.
     * The name is applied only when it is non-null and non-empty.
     */
    @Override
    public StorableObject createObject(String objectType, String objectID, String name) {
        DesignObject object = null;
        if ("Table".equalsIgnoreCase(objectType)) {
            object = getTableSet().createTable(objectID);
        } else if ("View".equalsIgnoreCase(objectType)) {
            object = getTableViewSet().createTableView(objectID);
        } else if ("FKIndexAssociation".equalsIgnoreCase(objectType)) {
            FKIndexAssociation fk = new FKIndexAssociation(this);
            fk.setObjectID(objectID);
            object = fk;
        } else if ("FKArc".equalsIgnoreCase(objectType)) {
            object = getArcSet().createArc(objectID);
        } else if ("SchemaObject".equalsIgnoreCase(objectType)) {
            object = getSchemaObjectSet().createSchemaObject(objectID);
        }
        if (object != null && name != null && name.length() > 0) {
            object.setName(name);
        }
        return object;
    }

    @Override
    public Map getFolderToTypeMap() {
        // Built once into the inherited f2tMap field. LinkedHashMap keeps the folder order schema,
        // table, view, foreignkey, arc, the same order as getStorableSets, and each value is a
        // type name that createObject accepts.
        if (f2tMap == null) {
            f2tMap = new LinkedHashMap();
            f2tMap.put("schema", "SchemaObject");
            f2tMap.put("table", "Table");
            f2tMap.put("view", "View");
            f2tMap.put("foreignkey", "FKIndexAssociation");
            f2tMap.put("arc", "FKArc");
        }
        return f2tMap;
    }

    /** 
     * Gets the value path that corresponds to files in the physical
data store.
     */
    @Override
    public String getStoragePath() {
        // Null when the design has no storage path or canonicalization fails. The folder and the
        // ID form depend on the version the design was loaded from. Example: version 3.1 gives
        // relational/ plus getObjectID(); 3.3 gives rel/ plus getPathIDString(); 3.4 or later
        // gives rel/ plus getShortObjectID().
        String designPath = getDesign().getStoragePath();
        if (designPath != null && designPath.length() > 0) {
            try {
                // These starting values are only defaults; the branches below always assign both
                // variables again.
                String relPath = "rel";
                if (getDesign().getLoadedVersion() < 3.2f) {
                    relPath = "relational";
                } else {
                    relPath = "rel";
                }
                String relID = getShortObjectID();
                if (getDesign().getLoadedVersion() < 3.2f) {
                    relID = getObjectID();
                } else if (getDesign().getLoadedVersion() < 3.4f) {
                    relID = getPathIDString();
                } else {
                    relID = getShortObjectID();
                }
                // getCanonicalPath resolves the joined path and is the only step here that throws
                // IOException.
                return new File(designPath, relPath + "/" + relID).getCanonicalPath();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /** 
     * Gets the value path that corresponds to files in the physical
data store.
     */
    @Override
    public String getStorageName() {
        // Always under rel/; the pre-3.2 folder rule of getStoragePath is not applied here, and
        // only the ID form changes at 3.4. Example: version 3.3 gives rel/ plus the path ID and
        // .xml; version 3.5 gives rel/ plus the short ID and .xml.
        String designPath = getDesign().getStoragePath();
        if (designPath != null && designPath.length() > 0) {
            try {
                String relPath = getShortObjectID();
                if (getDesign().getLoadedVersion() < 3.4f) {
                    relPath = getPathIDString();
                } else {
                    relPath = getShortObjectID();
                }
                return new File(designPath, "rel/" + relPath + ".xml").getCanonicalPath();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /** 
         * This returns the object that is represented by id when there is a
         * property set by NAME_PROP.
         * @param propertyName
         * @param id
         * @return
         */
    @Override
    public Object translateIdToObject(String propertyName, String id) {
        // An ID that matches no site falls back to the design's default site instead of returning
        // null. Other properties go to the superclass.
        if ("selectedRDBMSSite".equalsIgnoreCase(propertyName)) {
            RDBMSSite site = getDesign().getRDBMSSiteSet().getByObjectID(id);
            if (site == null) {
                site = getDesign().getRDBMSSiteSet().getDefaultRDBMSSite();
            }
            return site;
        }
        return super.translateIdToObject(propertyName, id);
    }

    /** 
         * This returns the ID of the object that is represented by object when
         * there is a property set by NAME_PROP.
         * @param propertyName
         * @param object
         * @return
         */
    @Override
    public String translateObjectToID(String propertyName, Object object) {
        // Only an RDBMSSite value is converted here; any other object for this property falls
        // through to the superclass.
        if ("selectedRDBMSSite".equalsIgnoreCase(propertyName) && object instanceof RDBMSSite) {
            return ((RDBMSSite)object).getObjectID();
        }
        return super.translateObjectToID(propertyName, object);
    }

    /**
     * For each table, every table-level check constraint that createArcFromConstraint turns into
     * an arc is removed, and the table is marked dirty. The arcs present before processing decide
     * naming: a new arc takes the constraint's name, while an arc already on the table is only
     * marked dirty.
     */
    public void createArcsFromTableCheckConstraints() {
        for (Iterator it = getTableSet().iterator(); it.hasNext(); ) {
            Table table = (Table)it.next();
            List oldArcs = new ArrayList();
            // Copied before the loop, so arcs created by this loop are not counted as existing
            // ones.
            oldArcs.addAll(table.getArcs());
            // toArray takes a snapshot, so tch.remove() inside the loop does not disturb the
            // iteration.
            Object[] tchecks = table.getCheckConstraints().toArray();
            for (int i = 0; i < tchecks.length; i++) {
                TableLevelConstraint tch = (TableLevelConstraint)tchecks[i];
                FKArc arc = tch.createArcFromConstraint();
                if (arc != null) {
                    tch.remove();
                    table.setDirty(true);
                    if (!oldArcs.contains(arc)) {
                        arc.setName(tch.getName());
                    } else {
                        arc.setDirty(true);
                    }
                }
            }
        }
    }

    /** 
     * this is required for getAllElements(), it retrieve a Collection of all
objects in this design part 
 */
    @Override
    public Collection getAllTopLevelObjects() {
        // Same five sets and order as getStorableSets; columns and indexes are not gathered here.
        List collection = new ArrayList();
        getSchemaObjectSet().addAllElementsTo(collection);
        getTableSet().addAllElementsTo(collection);
        getTableViewSet().addAllElementsTo(collection);
        getFKIndexAssociationSet().addAllElementsTo(collection);
        getArcSet().addAllElementsTo(collection);
        return collection;
    }

    @Override
    public Note createNote() {
        // Null id, as with the other create methods; the note set is built on first use.
        Note note = getNoteSet().createNote(null);
        return note;
    }

    /** 
         * Gets the noteSet property.
         */
    public NoteSet getNoteSet() {
        // Lazily built note set, wired like the table set.
        if (noteSet == null) {
            noteSet = new NoteSet(this);
            noteSet.setDesign(getDesign());
            noteSet.setName(NOTE_SET_NAME);
            noteSet.setParent(this);
            noteSet.addSetListener(this);
        }
        return noteSet;
    }

    /** 
     * after new joins are added, this method checks if the fks are valid,
if so, swap keyObject with remote table
 */
    public void resolveFKs() {
        // Handles only foreign keys that have no remote table yet. The referred table is found by
        // long name, tables before views, and the comma-separated referred column names go to
        // getPk_UK_forColumns. split does not trim, so spaces after commas stay in the names. A
        // missing table, column list or key leaves the foreign key unchanged.
        for (Iterator it = getFKIndexAssociationSet().iterator(); it.hasNext(); ) {
            FKIndexAssociation fk = (FKIndexAssociation)it.next();
            if (fk.getRemoteTable() == null) {
                String lname = fk.getReferredTableLongName();
                if (lname != null && !lname.isEmpty()) {
                    FKContainer table = (FKContainer)getTableSet().getByLongName(lname);
                    if (table == null) {
                        table = (FKContainer)getTableViewSet().getByLongName(lname);
                    }
                    if (table != null) {
                        String cols = fk.getReferredColumnNames();
                        if (cols != null && !cols.isEmpty()) {
                            String[] cs = cols.split(",");
                            KeyObject key = table.getPk_UK_forColumns(cs);
                            if (key != null) {
                                fk.setKeyObject(key);
                                // Local FK columns are swapped only when the local FK index
                                // already has elements; the key itself is attached in either case.
                                if (fk.getLocalFKIndex() != null && fk.getLocalFKIndex().getElementsCollection().size() > 0) {
                                    FKElement[] elems = (FKElement[])fk.getLocalFKIndex().getElementsCollection().toArray(new FKElement[0]);
                                    fk.swapFKColumnsWith(elems);
                                }
                                // Marked dirty and added to the views only after a key was found
                                // and attached.
                                fk.setDirty(true);
                                fk.addToAllDPVs();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keys are upper-cased long names. Views go in first and tables second, so a table whose long
     * name equals a view's replaces it. Example: view S.EMP and table s.emp both map under S.EMP,
     * to the table.
     */
    public Map getContainersMap() {
        Map map = new HashMap(getTableSet().size() + getTableViewSet().size());
        for (Iterator it = getTableViewSet().iterator(); it.hasNext(); ) {
            DesignObject dob = (DesignObject)it.next();
            map.put(dob.getLongName().toUpperCase(), dob);
        }
        for (Iterator it = getTableSet().iterator(); it.hasNext(); ) {
            DesignObject dob = (DesignObject)it.next();
            map.put(dob.getLongName().toUpperCase(), dob);
        }
        return map;
    }

    /** Inverse the processing from DiagramProcessor. */
    public void addJoins(List<DiagramProcessor.JoinsHolder> jholders) {
        // Each holder names a container type, schema and table; any type other than TABLE, in any
        // case, is looked up among views. The joins are appended to the container's implied
        // foreign keys, and removeFK_DuplicatingJoins runs only after that append.
        for (DiagramProcessor.JoinsHolder jh : jholders) {
            FKContainer cont = null;
            if ("TABLE".equalsIgnoreCase(jh.type)) {
                cont = getTableSet().getBySchemaAndName(jh.schema, jh.table);
            } else {
                cont = (FKContainer)getTableViewSet().getBySchemaAndName(jh.schema, jh.table);
            }
            cont.getImpliedFKeys().addAll(jh.joins);
            cont.removeFK_DuplicatingJoins();
        }
    }

    @Override
    public DesignPartView getMainView() {
        // Built on the first request with a new DPV ID from the ID generator, then reused on later
        // calls.
        if (mainView == null) {
            mainView = new DPVRelational(this);
            mainView.setDPVId(getIDGenerator().createNewID());
        }
        return mainView;
    }

    @Override
    protected DesignPartView createDesignPartSubView(String name) {
        // The requested name is passed through getNameVersion against the existing sub views
        // before use. The view itself is returned, while a placeholder wrapping it is what gets
        // stored in subViews.
        DPVRelationalSubView dpv = new DPVRelationalSubView(this);
        String nameVer = DesignPart.getNameVersion(subViews, name);
        dpv.setName(nameVer);
        DesignPartViewPlaceHolder dpvPH = new DesignPartViewPlaceHolder(this, dpv);
        dpvPH.setParent(subViews);
        subViews.add(dpvPH);
        return dpv;
    }

    public List getDropableSets() {
        // Unlike getStorableSets, this list includes the index placeholder collection and leaves
        // out schemas and arcs.
        List list = new ArrayList();
        list.add(getTableSet());
        list.add(getIndexOnlyPlaceHolderSet());
        list.add(getTableViewSet());
        list.add(getFKIndexAssociationSet());
        return list;
    }

    /**
     * Only stored and returned by its accessors.
     */
    private boolean isSDWCompare = false;

    public boolean isSDWCompare() {
        return this.isSDWCompare;
    }

    public void setSDWCompare(boolean isSDWCompare) {
        this.isSDWCompare = isSDWCompare;
    }
}
