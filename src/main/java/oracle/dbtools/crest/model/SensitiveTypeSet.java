package oracle.dbtools.crest.model;

/**
 * The sensitive types of a design (kinds of personal or sensitive data).
 */
public class SensitiveTypeSet extends ModelIDObjectSet {
}
