package oracle.dbtools.crest.model;

public class ModelObjectSetEvent {
}
