package oracle.dbtools.crest.model.design;

/**
 * A design object drawn as a line between two other objects of a diagram.
 */
public interface ConnectionInterface {

    /**
     * The objects at the two ends of the line.
     */
    DesignObject getSourceObject();

    DesignObject getTargetObject();
}
