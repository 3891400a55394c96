package oracle.dbtools.crest.model.design.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ObjectChangeEvent;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.relational.SchemaObject;

/**
 * An object of a storage design (physical model): a tablespace, user, partition, or the storage
 * properties (proxy) of a table, column or index.
 */
public abstract class StorageObject extends ModelIDObject {

    private StorageDesign storageDesign;
    private StorageObjectSet objectSet;
    private boolean nullInstance = false;
    private boolean nameChanged = false;
    protected SchemaObject schemaObject;
    private final List<StorageObjectListener> storageListeners = new ArrayList<StorageObjectListener>();

    public StorageObject() {
    }

    public StorageObject(StorageDesign storageDesign) {
        setStorageDesign(storageDesign);
    }

    public StorageDesign getStorageDesign() {
        return storageDesign;
    }

    public void setStorageDesign(StorageDesign storageDesign) {
        // A null storage design leaves the earlier design in place.
        this.storageDesign = storageDesign;
        if (storageDesign != null) {
            setDesign(storageDesign.getDesign());
        }
    }

    @Override
    public Design getDesign() {
        // A design set on the object wins. Without one, the storage design's design is read on
        // each call.
        if (design == null && storageDesign != null) {
            return storageDesign.getDesign();
        }
        return design;
    }

    public void setObjectSet(StorageObjectSet objectSet) {
        this.objectSet = objectSet;
    }

    public boolean isNullInstance() {
        return nullInstance;
    }

    public void setIsNullInstance(boolean nullInstance) {
        this.nullInstance = nullInstance;
    }

    /**
     * Null instances are not saved unless a kind says otherwise.
     */
    public boolean isStorableNullInstance() {
        return false;
    }

    public SchemaObject getSchemaObject() {
        return schemaObject;
    }

    public void setSchemaObject(SchemaObject schemaObject) {
        this.schemaObject = schemaObject;
    }

    /**
     * True once the name was set after the object was made, outside of loading.
     */
    public boolean isNameChanged() {
        return nameChanged;
    }

    @Override
    public boolean setName(String name) {
        boolean changed = super.setName(name);
        // Renames while the storage design loads or imports don't count. Nothing here resets the
        // flag once set.
        if (changed && storageDesign != null && !storageDesign.isLoading() && !storageDesign.isImporting()) {
            nameChanged = true;
        }
        return changed;
    }

    /**
     * The kind of name substitution that applies to the object; "" for none.
     */
    public String getNameSubstitutionType() {
        return "";
    }

    /**
     * Drops the parts of the object that are not merged when models are merged; most objects
     * have none.
     */
    public void clearNoneMergableStructure() {
    }

    public void addObjectListener(StorageObjectListener listener) {
        // Null and repeated listeners are ignored, so each listener is told once per change.
        if (listener != null && !storageListeners.contains(listener)) {
            storageListeners.add(listener);
        }
    }

    public void removeObjectListener(StorageObjectListener listener) {
        storageListeners.remove(listener);
    }

    @Override
    protected void fireChange(ObjectChangeEvent event) {
        // No event is built when nobody listens.
        if (storageListeners.isEmpty()) {
            return;
        }
        ObjectChangeEvent ev = event.forObject(this);
        // Loops over a copy so a listener may add or remove listeners while being told.
        for (StorageObjectListener listener : new ArrayList<StorageObjectListener>(storageListeners)) {
            listener.changed(this, ev);
        }
    }

    /**
     * Marks the object changed and tells its listeners; called by setters of data fields.
     */
    protected void fireDataFieldChange() {
        // Loading does not mark the object dirty, but listeners are still told.
        if (storageDesign == null || !storageDesign.isLoading()) {
            setDirty(true);
        }
        fireChange(ObjectChangeEvent.CHANGED);
    }

    /**
     * Removes the object from its set and the storage design.
     */
    @Override
    public void remove() {
        remove(false);
    }

    public void remove(boolean force) {
        // Goes through the set when there is one, else unregisters from the design directly.
        // REMOVED is fired in every case, even with neither.
        if (objectSet != null) {
            objectSet.remove(this);
        } else if (storageDesign != null) {
            storageDesign.unregisterModelIDObject(this);
        }
        fireChange(ObjectChangeEvent.REMOVED);
    }

    @Override
    public String getStoragePath() {
        return storageDesign == null ? null : storageDesign.getStoragePath();
    }

    /**
     * The file of a top level storage object: storageDesignPath/folder/segment/id.xml.
     */
    @Override
    public String getStorageName() {
        // Only members of sets of top-level storable objects get a file of their own; all others
        // give null.
        if (storageDesign == null || objectSet == null || !objectSet.isContainsTopLevelStorableObjects()) {
            return null;
        }
        String folder = storageDesign.getFolderForSet(objectSet);
        if (folder == null || storageDesign.getStoragePath() == null) {
            return null;
        }
        String segment = getDirectorySegmentName();
        // A missing or empty segment uses the default segment. Example: path "m", folder "f",
        // segment "s", id "X1" gives m/f/s/X1.xml.
        if (segment == null || segment.isEmpty()) {
            segment = DesignObject.DEFAULT_SEGMENT;
        }
        return new File(new File(new File(storageDesign.getStoragePath(), folder), segment), getObjectID() + ".xml").getPath(); //NOT !10n
    }
}
