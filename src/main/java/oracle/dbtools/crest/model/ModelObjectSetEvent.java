/*
 * Carries one element added to or removed from a ModelObjectSet; fireChanged builds a single event
 * and hands that same instance to each listener in turn.
 */
package oracle.dbtools.crest.model;

/**
 * An element added to or removed from a model object set.
 */
public class ModelObjectSetEvent {

    public static final int REMOVED = 0;
    public static final int ADDED = 1;

    private final ModelObject affected;
    private final int type;

    public ModelObjectSetEvent(ModelObject affected, int type) {
        this.affected = affected;
        this.type = type;
    }

    public ModelObject getAffected() {
        return affected;
    }

    public int getType() {
        return type;
    }

    /**
     * Listeners compare against ADDED (1) or REMOVED (0), the values the set's add and remove
     * pass.
     */
    public boolean isType(int type) {
        return this.type == type;
    }
}
