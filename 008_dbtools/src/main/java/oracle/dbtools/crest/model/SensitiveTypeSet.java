package oracle.dbtools.crest.model;

public class SensitiveTypeSet extends ModelIDObjectSet {
}
