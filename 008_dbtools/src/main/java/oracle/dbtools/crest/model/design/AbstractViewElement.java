package oracle.dbtools.crest.model.design;

public abstract class AbstractViewElement extends ContainedObjectWithDomain {
}
