package oracle.dbtools.crest.model;

public class ModelIDObjectSet extends ModelObjectSet {
}
