package oracle.dbtools.crest.model;

public abstract class ModelObject {
}
