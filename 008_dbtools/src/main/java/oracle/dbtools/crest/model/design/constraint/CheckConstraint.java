package oracle.dbtools.crest.model.design.constraint;

public class CheckConstraint {
}
