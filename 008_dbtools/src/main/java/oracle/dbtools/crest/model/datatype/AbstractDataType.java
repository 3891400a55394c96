package oracle.dbtools.crest.model.datatype;

public abstract class AbstractDataType implements MDDataType {
}
