package oracle.dbtools.crest.model.datatype;

/**
 * A native type without parameters, such as DATE or CLOB.
 */
public class MDUserDefined_NoParams extends AbstractDataType {

    /**
     * Size, precision and scale stay at the base defaults, and setting them does nothing.
     */
    public MDUserDefined_NoParams(String name) {
        super(name);
    }
}
