package oracle.dbtools.crest.model;

/**
 * An element added to or removed from a design object set.
 */
public class SetEvent {

    /**
     * Values for the type of an event, compared by isType.
     */
    public static final int REMOVED = 0;
    public static final int ADDED = 1;

    private final Object affected;
    private final int type;

    public SetEvent(Object affected, int type) {
        this.affected = affected;
        this.type = type;
    }

    public Object getAffected() {
        return affected;
    }

    public int getType() {
        return type;
    }

    public boolean isType(int type) {
        return this.type == type;
    }
}
