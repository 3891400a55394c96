package oracle.dbtools.crest.model;

/**
 * Told when elements are added to or removed from a model object set.
 */
public interface ModelObjectSetListener {

    /**
     * Called after the element was added or removed. set is the set that changed.
     */
    void changed(ModelObjectSet set, ModelObjectSetEvent event);
}
