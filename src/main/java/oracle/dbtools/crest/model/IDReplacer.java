package oracle.dbtools.crest.model;

/**
 * Maps the object ids in a property value to the ids of the objects they now correspond to.
 */
public interface IDReplacer {

    /**
     * Returns the value to store in place of the given one.
     */
    String replaceIDsInValue(String value);
}
