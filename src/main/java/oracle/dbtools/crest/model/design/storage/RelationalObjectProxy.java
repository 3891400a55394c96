package oracle.dbtools.crest.model.design.storage;

import oracle.dbtools.crest.model.design.DesignObject;

/**
 * The storage properties of a relational object (table, column, index, ...) in a storage
 * design. It has the id of its relational object.
 */
public abstract class RelationalObjectProxy extends StorageObject {

    private DesignObject object;

    public RelationalObjectProxy(StorageDesign storageDesign) {
        super(storageDesign);
    }

    /**
     * The relational object, looked up by this proxy's id when not set.
     */
    public DesignObject getObject() {
        if (object == null && getStorageDesign() != null) {
            // The object is looked up again on every call until it is found; once found it is
            // kept.
            object = getStorageDesign().getRelationalObject(getObjectID());
        }
        return object;
    }

    public void setObject(DesignObject object) {
        this.object = object;
        // Setting null keeps the old id, so the next getObject looks the object up by that id
        // again.
        if (object != null) {
            setObjectID(object.getObjectID());
        }
    }

    /**
     * The relational object's name.
     */
    @Override
    public String getName() {
        DesignObject obj = getObject();
        // Falls back to the proxy's own name when the relational object cannot be found.
        return obj != null ? obj.getName() : super.getName();
    }

    @Override
    public boolean getNameHasQuotes() {
        DesignObject obj = getObject();
        return obj != null ? obj.getNameHasQuotes() : super.getNameHasQuotes();
    }

    @Override
    public String getLongName() {
        DesignObject obj = getObject();
        return obj != null ? obj.getLongName() : super.getLongName();
    }
}
