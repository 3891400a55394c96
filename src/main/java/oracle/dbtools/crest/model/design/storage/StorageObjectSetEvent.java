package oracle.dbtools.crest.model.design.storage;

/**
 * A storage object added to (type 1) or removed from (type 0) a set.
 */
public class StorageObjectSetEvent {

    private final StorageObject affected;
    private final int type;

    /**
     * Type is 1 for added, 0 for removed; other values are not checked.
     */
    public StorageObjectSetEvent(StorageObject affected, int type) {
        this.affected = affected;
        this.type = type;
    }

    public StorageObject getAffected() {
        return affected;
    }

    public int getType() {
        return type;
    }

    public boolean isType(int type) {
        return this.type == type;
    }
}
