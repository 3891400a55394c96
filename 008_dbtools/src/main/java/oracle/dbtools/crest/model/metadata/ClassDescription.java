package oracle.dbtools.crest.model.metadata;

public class ClassDescription {
}
