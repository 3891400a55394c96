package oracle.dbtools.crest.model.design.datatypes;

/**
 * A type that columns and attributes can have: a domain, a logical type, a native type or a user
 * defined type.
 */
public interface Datatype {

    /**
     * Implementing classes shown here inherit this from DesignObject rather than declaring it.
     */
    String getName();
}
