package oracle.dbtools.raptor.datatypes;

import oracle.dbtools.raptor.datatypes.marshal.DataValueMarshalHandler;
import oracle.dbtools.raptor.datatypes.util.StringValue;

/**
 * A value of a {@link DataType}.
 */
public interface DataValue {

    /**
     * The type the value was made by.
     */
    DataType getDataType();

    /**
     * @return the text of the value in the {@link StringType#REST} form, null for the null value
     */
    StringValue getStringValue();

    /**
     * @param valueType the form asked for
     * @return the value in that form, null for the null value
     */
    Object getTypedValue(ValueType valueType);

    /**
     * True for the null value. Both getStringValue and getTypedValue give null for it.
     */
    boolean isNull();

    /**
     * Writes the value, unnamed, to a handler.
     *
     * @param handler the handler
     */
    void marshal(DataValueMarshalHandler handler);

    /**
     * Writes the value to a handler.
     *
     * @param handler the handler
     * @param name the name of the value within the value holding it, may be null
     */
    void marshal(DataValueMarshalHandler handler, String name);
}
