package oracle.dbtools.crest.model.design.storage;

import java.lang.reflect.Method;

import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.util.logging.Logger;

/**
 * The storage objects of a storage design set that belong to one parent, for example the quotas
 * of a user or the subpartitions of a partition. The objects stay in the design set; new ones are
 * made there and linked to the parent through the set method.
 */
public class StorageObjectCollection extends StorageObjectSet {

    private final StorageObjectSet storageObjectSet;
    private Class classForParent;
    private String setMethod;

    public StorageObjectCollection(StorageObjectSet storageObjectSet) {
        this.storageObjectSet = storageObjectSet;
        // The design is copied once from the design set; later changes to that set's design are
        // not followed.
        if (storageObjectSet != null) {
            setDesign(storageObjectSet.getDesign());
        }
    }

    /**
     * The design set the objects belong to.
     */
    public StorageObjectSet getStorageObjectSet() {
        return storageObjectSet;
    }

    @Override
    public StorageDesign getStorageDesign() {
        // With a design set, its storage design always wins over one set here.
        return storageObjectSet == null ? super.getStorageDesign() : storageObjectSet.getStorageDesign();
    }

    /**
     * The class of the parent the set method takes.
     */
    public void setClassForParent(Class classForParent) {
        this.classForParent = classForParent;
    }

    /**
     * The method of the objects that links them to the parent, such as "setUser".
     */
    public void setSetMethod(String setMethod) {
        this.setMethod = setMethod;
    }

    /**
     * Makes a new object in the design set, links it to the parent and adds it here.
     */
    @Override
    public ModelObject createElement(String id) {
        // Without a design set nothing can be made, so callers get null.
        if (storageObjectSet == null) {
            return null;
        }
        // Made in the design set first, so the object belongs there. It is then added here without
        // moving it.
        ModelObject object = storageObjectSet.createElement(id);
        linkToParent(object);
        justAdd(object);
        return object;
    }

    private void linkToParent(ModelObject object) {
        // When the method, parent class or parent is missing, the object is added without being
        // linked.
        if (setMethod == null || classForParent == null || getParent() == null) {
            return;
        }
        try {
            // getMethod finds only public methods whose parameter type is exactly classForParent.
            Method m = object.getClass().getMethod(setMethod, classForParent);
            m.invoke(object, getParent());
        } catch (ReflectiveOperationException e) {
            LOGGER.error("Can not link " + object.getName() + " to its parent", e);
        }
    }

    /**
     * Adds an object of the design set; it keeps its set.
     */
    @Override
    public void add(ModelObject object) {
        justAdd(object);
    }

    @Override
    public boolean remove(ModelObject object) {
        // Takes the object out of this collection only; it stays in the design set.
        return justRemove(object);
    }

    @Override
    public Object[] getProtoTypeArray() {
        return storageObjectSet == null ? new Object[0] : storageObjectSet.getProtoTypeArray();
    }

    @Override
    public boolean isContainsTopLevelStorableObjects() {
        // False, so members get no file through this collection: getStorageName gives null for
        // them.
        return false;
    }

    private static final Logger LOGGER = new Logger(StorageObjectCollection.class);
}
