package oracle.dbtools.crest.model;

/**
 * Says whether a name can be used without quotes.
 */
public interface NameValidator {

    /**
     * False means the name has to be written in quotes.
     */
    boolean isValidName(String name);
}
