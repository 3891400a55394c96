/*
 * Holds the three parts of a statement parameter, set once at construction and returned unchanged
 * by the DataBinding getters; the protected constructor limits making them to this package and
 * subclasses.
 */
package oracle.dbtools.raptor.datatypes;

/**
 * A statement parameter: a {@link DataBinding} made by
 * {@link DataTypeFactory#getDataParameter(String, DataType, BindingMode)}.
 */
public class DataParameter implements DataBinding {

    protected DataParameter(String name, DataType dataType, BindingMode mode) {
        this.name = name;
        this.dataType = dataType;
        this.mode = mode;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public BindingMode getMode() {
        return mode;
    }

    @Override
    public String toString() {
        // Gives, for example, ":3 IN VARCHAR2"; a missing data type prints as null.
        return name + " " + mode + " " + (dataType == null ? null : dataType.getDataTypeString());
    }

    private final DataType dataType;
    private final BindingMode mode;
    private final String name;
}
