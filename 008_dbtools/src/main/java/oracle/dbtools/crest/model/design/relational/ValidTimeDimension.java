package oracle.dbtools.crest.model.design.relational;

public class ValidTimeDimension {
}
