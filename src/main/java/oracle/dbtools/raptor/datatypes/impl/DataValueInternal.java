package oracle.dbtools.raptor.datatypes.impl;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.StringType;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.raptor.datatypes.marshal.DataValueMarshalHandler;
import oracle.dbtools.raptor.datatypes.util.StringValue;

/**
 * A value of a {@link DataTypeImpl}, held in the form its data type keeps values in.
 */
public class DataValueInternal implements DataValue {

    /**
     * internalValue is already in the form the data type holds, or null for the null value.
     */
    protected DataValueInternal(DataTypeImpl dataType, Object internalValue) {
        this.dataType = dataType;
        this.internalValue = internalValue;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    /**
     * @return the value as held, null for the null value
     */
    public Object getInternalValue() {
        return internalValue;
    }

    @Override
    public StringValue getStringValue() {
        // The null value gives null, not an empty StringValue. Text is always in the REST form
        // here.
        return internalValue == null ? null : dataType.stringValue(this, StringType.REST);
    }

    /**
     * Values are held in their JDBC form, which is also the form the driver and the callers work
     * with.
     */
    @Override
    public Object getTypedValue(ValueType valueType) {
        // The same object is returned for every ValueType.
        return internalValue;
    }

    @Override
    public boolean isNull() {
        return internalValue == null;
    }

    @Override
    public void marshal(DataValueMarshalHandler handler) {
        // A value written on its own has no name.
        marshal(handler, null);
    }

    @Override
    public void marshal(DataValueMarshalHandler handler, String name) {
        // The data type does the writing, so subclasses of DataTypeImpl decide how their values
        // are written.
        dataType.marshal(handler, this, name);
    }

    @Override
    public String toString() {
        return dataType + ": " + internalValue;
    }

    private final DataTypeImpl dataType;
    private final Object internalValue;
}
