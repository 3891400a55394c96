package oracle.dbtools.crest.model;

public class ModelObjectSet extends ModelObject implements ElementSet {
}
