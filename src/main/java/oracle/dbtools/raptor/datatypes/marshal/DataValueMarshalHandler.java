package oracle.dbtools.raptor.datatypes.marshal;

import java.io.InputStream;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.StringType;

/**
 * Receives a {@link DataValue} as it writes itself: the start of each value, its body (text,
 * characters or bytes) and its end. The values of a record or table write themselves between the
 * start and end of the value holding them, through {@link #marshal(DataValue, String)}.
 */
public interface DataValueMarshalHandler {

    /**
     * Writes a value held within the value being written.
     *
     * @param value the value
     * @param name its name, null for the elements of a table
     */
    void marshal(DataValue value, String name);

    /**
     * Writes a value.
     *
     * @param value the value
     */
    void marshal(DataValue value);

    /**
     * @return the text form that values are written in
     */
    StringType getStringType();

    /**
     * When isNull is true, no body call comes before the matching endDataValue.
     */
    void startDataValue(DataType datatype, String name, boolean isNull);

    /**
     * @param propertyMap what more is known of the value, may be null
     */
    void startDataValue(DataType datatype, String name, boolean isNull, Map<String, Object> propertyMap);

    /**
     * The body of a value written as text.
     */
    void bodyDataValue(DataType datatype, String name, String s);

    /**
     * The body of a value written as characters, read to their end.
     */
    void bodyDataValue(DataType datatype, String name, Readable r);

    /**
     * The body of a value written as bytes, read to their end.
     */
    void bodyDataValue(DataType datatype, String name, InputStream bytes);

    /**
     * This gets the same name and isNull as the matching startDataValue, even for a null value.
     */
    void endDataValue(DataType datatype, String name, boolean isNull);
}
