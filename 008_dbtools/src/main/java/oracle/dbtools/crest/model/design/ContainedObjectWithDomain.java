package oracle.dbtools.crest.model.design;

public abstract class ContainedObjectWithDomain extends ContainedObject {
}
