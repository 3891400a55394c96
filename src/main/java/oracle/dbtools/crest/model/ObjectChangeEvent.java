package oracle.dbtools.crest.model;

/**
 * A change of a model object. The shared constants name the kind of change; listeners get an
 * event of that kind naming the changed object.
 */
public class ObjectChangeEvent {

    public static final int TYPE_CHANGED = 0;
    public static final int TYPE_NAME_CHANGED = 1;
    public static final int TYPE_CHANGER_CHANGED = 2;
    public static final int TYPE_REMOVED = 3;

    /**
     * The shared events carry no object. Callers get one naming the object through forObject, so
     * these constants themselves are never tied to an object.
     */
    public static final ObjectChangeEvent CHANGED = new ObjectChangeEvent(null, TYPE_CHANGED);
    public static final ObjectChangeEvent NAME_CHANGED = new ObjectChangeEvent(null, TYPE_NAME_CHANGED);
    public static final ObjectChangeEvent CHANGER_CHANGED = new ObjectChangeEvent(null, TYPE_CHANGER_CHANGED);
    public static final ObjectChangeEvent REMOVED = new ObjectChangeEvent(null, TYPE_REMOVED);

    private final Object affected;
    private final int type;

    public ObjectChangeEvent(Object affected, int type) {
        this.affected = affected;
        this.type = type;
    }

    /**
     * The same kind of change, for the given object.
     */
    public ObjectChangeEvent forObject(Object object) {
        // A new event is made each time, so the shared constant it is called on never changes.
        return new ObjectChangeEvent(object, type);
    }

    public Object getAffected() {
        return affected;
    }

    public int getType() {
        return type;
    }
}
