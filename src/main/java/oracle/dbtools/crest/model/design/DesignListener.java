package oracle.dbtools.crest.model.design;

/**
 * Told when a design is saved or closed.
 */
public interface DesignListener {

}
