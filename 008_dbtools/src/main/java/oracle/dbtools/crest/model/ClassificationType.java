package oracle.dbtools.crest.model;

public class ClassificationType extends ModelIDObject {
}
