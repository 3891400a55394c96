package oracle.dbtools.crest.model.design.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.NameValidator;
import oracle.dbtools.crest.model.ObjectChangeEvent;
import oracle.dbtools.crest.model.PropertiesObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.datatypes.Datatype;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.util.FileUtils;

/**
 * The physical model of a relational model for one database site: its storage objects
 * (tablespaces, users, partitions, ...) and the storage properties (proxies) of the tables,
 * columns and indexes. A proxy has the id of the relational object it belongs to, so the storage
 * object of a relational object is found by that object's id.
 */
public abstract class StorageDesign extends ModelIDObject implements StorageObjectSetListener, NameValidator {

    /**
     * A name with any one of these characters makes hasForbiddenCharsOracle true.
     */
    private static final String FORBIDDEN_CHARS_ORACLE = " .,;:!?\"'()[]{}<>=+-*/\\%&|^~`@"; //NOT !10n

    private final RelationalDesign physicalDesign;
    private final RDBMSSite rdbmsSite;
    /**
     * All registered storage objects by id. A proxy is filed under its relational object's id, so
     * that id finds the proxy here.
     */
    private final Map<String, ModelIDObject> objects = new HashMap<String, ModelIDObject>();
    private final Map notLoadedObjectHelpersMap = new HashMap();
    private boolean open = false;
    private boolean loading = false;
    private boolean importing = false;
    private boolean cloneOperation = false;
    /**
     * Cleared by doAfterSave.
     */
    private boolean tempModel = true;
    private boolean objectListChanged = false;
    /**
     * Built on first use from the storable sets and never rebuilt. The LinkedHashMap keeps the
     * order of those sets.
     */
    private Map<String, String> f2tMap;

    public StorageDesign(RelationalDesign physicalDesign, RDBMSSite rdbmsSite) {
        this.physicalDesign = physicalDesign;
        this.rdbmsSite = rdbmsSite;
        if (physicalDesign != null) {
            setDesign(physicalDesign.getDesign());
        }
        if (rdbmsSite != null) {
            // The storage design takes the site's id and name. The site's short id also names its
            // folder (see getStoragePath).
            setObjectID(rdbmsSite.getObjectID());
            setName(rdbmsSite.getName());
        }
    }

    /**
     * The relational model this is the physical model of.
     */
    public RelationalDesign getPhysicalDesign() {
        return physicalDesign;
    }

    public RDBMSSite getRDBMSSite() {
        return rdbmsSite;
    }

    public RDBMSType getRDBMSType() {
        return rdbmsSite == null ? null : rdbmsSite.getType();
    }

    /**
     * The sets whose objects are saved in files of their own.
     */
    public abstract List getStorableSetsList();

    public abstract ProxySet getTableProxySet();

    public abstract ProxySet getColumnProxySet();

    public abstract StorageObjectSet getStructuredTypeProxySet();

    /**
     * Adds the object to the registry by its id.
     */
    public void registerModelIDObject(StorageObject object) {
        // An object without an id gets a global id first, so nothing is filed under a null or
        // empty key.
        if (object.getObjectID() == null || object.getObjectID().isEmpty()) {
            object.createGlobalID();
        }
        // A second object with the same id replaces the first.
        objects.put(object.getObjectID(), object);
        // Registering while loading does not mark the list changed, so a freshly loaded model does
        // not count as changed.
        if (!loading) {
            setObjectListChanged(true);
        }
    }

    public void unregisterModelIDObject(StorageObject object) {
        // The entry is removed only when it maps to this very object, so unregistering a replaced
        // object leaves the one that replaced it.
        if (object.getObjectID() != null && objects.get(object.getObjectID()) == object) {
            objects.remove(object.getObjectID());
            if (!loading) {
                setObjectListChanged(true);
            }
        }
    }

    public ModelIDObject getModelIDObject(String id) {
        // A null id finds nothing, without a lookup of the null key.
        return id == null ? null : objects.get(id);
    }

    /**
     * The storage object with that id, which for a proxy is the id of its relational object.
     */
    public StorageObject getStorageObject(String id) {
        return (StorageObject) getModelIDObject(id);
    }

    /**
     * All objects of the storable sets, null instances excepted.
     */
    public List getStorableObjects() {
        List list = new ArrayList();
        for (Iterator it = getStorableSetsList().iterator(); it.hasNext();) {
            for (Iterator oit = ((StorageObjectSet) it.next()).iterator(); oit.hasNext();) {
                StorageObject obj = (StorageObject) oit.next();
                // Null instances take no part in saving or dirty checks.
                if (!obj.isNullInstance()) {
                    list.add(obj);
                }
            }
        }
        return list;
    }

    public boolean hasDirtyStorableObjects() {
        return !getDirtyObjects().isEmpty();
    }

    public List getDirtyObjects() {
        List list = new ArrayList();
        for (Iterator it = getStorableObjects().iterator(); it.hasNext();) {
            ModelIDObject obj = (ModelIDObject) it.next();
            if (obj.isDirty()) {
                list.add(obj);
            }
        }
        return list;
    }

    public void setAllStorableObjectsDirty(boolean dirty) {
        for (Iterator it = getStorableObjects().iterator(); it.hasNext();) {
            ((ModelIDObject) it.next()).setDirty(dirty);
        }
    }

    /**
     * Folder names to the object types saved in them, one per storable set.
     */
    public Map getFolderToTypeMap() {
        if (f2tMap == null) {
            f2tMap = new LinkedHashMap<String, String>();
            for (Iterator it = getStorableSetsList().iterator(); it.hasNext();) {
                StorageObjectSet set = (StorageObjectSet) it.next();
                String type = getTypeName(set);
                if (type != null) {
                    // The folder is the lower-case simple class name of the set's elements, e.g.
                    // TableProxy gives tableproxy. Sets with no element class get no folder, and
                    // sets with the same class share one entry.
                    f2tMap.put(type.toLowerCase(), type);
                }
            }
        }
        return f2tMap;
    }

    private static String getTypeName(StorageObjectSet set) {
        Class cls = set.getElementDescriptor();
        return cls == null ? null : cls.getSimpleName();
    }

    /**
     * The folder the objects of a storable set are saved in, or null.
     */
    public String getFolderForSet(StorageObjectSet set) {
        String type = getTypeName(set);
        return type == null ? null : type.toLowerCase();
    }

    /**
     * The storable set of the object type, or null.
     */
    public StorageObjectSet getStorageObjectSetForType(String type) {
        for (Iterator it = getStorableSetsList().iterator(); it.hasNext();) {
            StorageObjectSet set = (StorageObjectSet) it.next();
            // Compared with the exact simple class name, not with the lower-case folder name.
            if (type != null && type.equals(getTypeName(set))) {
                return set;
            }
        }
        return null;
    }

    /**
     * Made ready for use; the proxies of the relational objects are made when first asked for.
     */
    public void openStorageDesign() {
        // Only marks the design open; no proxies are made here.
        setOpen(true);
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isImporting() {
        return importing;
    }

    public void setImporting(boolean importing) {
        this.importing = importing;
    }

    public boolean isCloneOperation() {
        return cloneOperation;
    }

    public void setTempModel(boolean tempModel) {
        this.tempModel = tempModel;
    }

    public boolean isObjectListChanged() {
        return objectListChanged;
    }

    public void setObjectListChanged(boolean objectListChanged) {
        this.objectListChanged = objectListChanged;
    }

    /**
     * Helpers of saved objects that could not be made when the model was loaded, by id.
     */
    public Map getNotLoadedObjectHelpersMap() {
        return notLoadedObjectHelpersMap;
    }

    public void doAfterLoad() {
        setObjectListChanged(false);
    }

    public void doAfterSave() {
        setObjectListChanged(false);
        // After a save the model is no longer temporary.
        tempModel = false;
    }

    /**
     * Deletes object files in the model's folders that belong to no object any more.
     */
    public void synchronizeFilesMap(boolean delete) {
        String path = getStoragePath();
        // Nothing is deleted unless delete is true and the design has a storage path.
        if (!delete || path == null) {
            return;
        }
        // A file is kept only when its name without the extension is the id of a registered
        // object.
        Set<String> ids = new HashSet<String>(objects.keySet());
        for (Iterator it = getFolderToTypeMap().keySet().iterator(); it.hasNext();) {
            // listFiles gives null for a missing folder, which is skipped.
            File[] segments = new File(path, (String) it.next()).listFiles();
            if (segments == null) {
                continue;
            }
            for (File segment : segments) {
                // Only files one level inside each sub-folder of a type folder are looked at.
                // Loose files in the type folder itself are kept.
                File[] files = segment.isDirectory() ? segment.listFiles() : null;
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.isFile() && !ids.contains(FileUtils.removeExt(file.getName()))) {
                        file.delete();
                    }
                }
            }
        }
    }

    @Override
    public void changed(StorageObjectSet set, StorageObjectSetEvent event) {
        // Set events during loading are ignored, as in registerModelIDObject.
        if (!loading) {
            setObjectListChanged(true);
        }
    }

    /**
     * True when the object takes part in a merge: always for checked objects that allow it.
     */
    public static boolean shouldMerge(ModelIDObject object, boolean check) {
        // With check false every object merges. With check true the object's shouldBeMerge
        // decides.
        return !check || object.shouldBeMerge();
    }

    /**
     * True when the name holds a character an unquoted name of the database may not have.
     */
    public static boolean hasForbiddenCharsOracle(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (FORBIDDEN_CHARS_ORACLE.indexOf(name.charAt(i)) > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the name can be used without quotes.
     */
    @Override
    public boolean isValidName(String name) {
        // Null and empty are never valid. Other names go by PropertiesObject.isValidName.
        return name != null && !name.isEmpty() && PropertiesObject.isValidName(name);
    }

    /**
     * The name, in double quotes when it is not valid unquoted.
     */
    public String getFormatedName(String name) {
        // Names already in double quotes come back unchanged, so formatting twice adds no second
        // pair. A name x that fails isValidName becomes "x".
        if (name == null || name.isEmpty() || (name.startsWith("\"") && name.endsWith("\""))) {
            return name;
        }
        return isValidName(name) ? name : "\"" + name + "\"";
    }

    /**
     * The generator that writes the DDL of this design as an advanced script.
     */
    public oracle.dbtools.crest.exports.ddl.DDLAdvancedGenerator createDDLAdvancedGenerator() {
        return new oracle.dbtools.crest.exports.ddl.DDLAdvancedGenerator(this);
    }

    /**
     * The object's name formatted for DDL on this design: quoted when it was entered with quotes
     * or is not valid unquoted.
     */
    public String getFormatedName(ModelIDObject object) {
        return object == null ? null : object.getFormatedName(this);
    }

    /**
     * The storage properties of a structured type used as a data type; null for other data
     * types.
     */
    public RelationalObjectProxy getProxy(Datatype datatype) {
        // A structured-type set that is not a ProxySet gives null as well.
        if (datatype instanceof StructuredType && getStructuredTypeProxySet() instanceof ProxySet) {
            return ((ProxySet) getStructuredTypeProxySet()).getProxy((StructuredType) datatype);
        }
        return null;
    }

    /**
     * schema.name of the proxy's object as DDL names it; the name alone without a schema.
     */
    public String getFormatedLongNameDDL(RelationalObjectProxy proxy) {
        DesignObject object = proxy.getObject();
        // Only structured types and container objects have a schema. Other objects, or a proxy
        // whose object is missing, are named without one.
        String schema = object instanceof StructuredType ? ((StructuredType) object).getSchema()
                : object instanceof oracle.dbtools.crest.model.design.ContainerObject
                        ? ((oracle.dbtools.crest.model.design.ContainerObject) object).getSchema() : null;
        String name = getFormatedName(proxy.getName());
        // Schema and name are formatted one by one, so a schema that needs quotes gives "s".T
        // rather than one quoted "s.T".
        return schema == null || schema.isEmpty() ? name : getFormatedName(schema) + "." + name;
    }

    /**
     * The relational object a proxy belongs to, found by the proxy's id.
     */
    public DesignObject getRelationalObject(String id) {
        // The design's id lookup comes first. Containers are searched only when it finds nothing.
        DesignObject object = getDesign() == null ? null : getDesign().getDesignObject(id);
        if (object == null && id != null && physicalDesign != null) {
            // columns and keys loaded with ids of their own (not container id '#' local id)
            List containers = new ArrayList();
            // Tables are searched before views, and the first container that knows the id wins.
            physicalDesign.getTableSet().addAllElementsTo(containers);
            physicalDesign.getTableViewSet().addAllElementsTo(containers);
            for (Object container : containers) {
                object = ((oracle.dbtools.crest.model.design.ContainerObject) container).getLocalObject(id);
                if (object != null) {
                    break;
                }
            }
        }
        return object;
    }

    /**
     * Changes to a storage design fire no events.
     */
    @Override
    protected void fireChange(ObjectChangeEvent event) {
    }

    /**
     * relationalModelPath/phys/siteShortId
     */
    @Override
    public String getStoragePath() {
        if (physicalDesign == null || physicalDesign.getStoragePath() == null || rdbmsSite == null) {
            return null;
        }
        // E.g. a relational model stored at /m with a site whose short id is s1 gives /m/phys/s1.
        return new File(new File(physicalDesign.getStoragePath(), "phys"), rdbmsSite.getShortObjectID()).getPath(); //NOT !10n
    }

    @Override
    public String getStorageName() {
        String path = getStoragePath();
        // The design file lies inside its own folder, e.g. /m/phys/s1/s1.xml.
        return path == null ? null : new File(path, rdbmsSite.getShortObjectID() + ".xml").getPath(); //NOT !10n
    }

    @Override
    public String getObjectTypeName() {
        return "StorageDesign"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "SD"; //NOT !10n
    }

    /**
     * The storage properties of the table with that schema and name (schema ignored when
     * null or empty), or null when the physical design has no such table.
     */
    public TableProxy getTableProxyBySchemaAndName(String schema, String name) {
        if (name == null || getPhysicalDesign() == null) {
            return null;
        }
        java.util.Iterator it = getPhysicalDesign().getTableSet().iterator();
        while (it.hasNext()) {
            oracle.dbtools.crest.model.design.relational.Table table = (oracle.dbtools.crest.model.design.relational.Table) it.next();
            // Table names compare exactly, and a table with a null name never matches.
            if (!name.equals(table.getName())) {
                continue;
            }
            String tschema = table.getSchema();
            // Unlike TableSet.sameSchema, a null or empty schema here matches a table in any
            // schema, and the first table in set order wins.
            if (schema == null || schema.isEmpty() || schema.equals(tschema)) {
                Object proxy = getTableProxySet().getProxy(table);
                // A table whose proxy is not a TableProxy is skipped, and the search goes on.
                if (proxy instanceof TableProxy) {
                    return (TableProxy) proxy;
                }
            }
        }
        return null;
    }
}
