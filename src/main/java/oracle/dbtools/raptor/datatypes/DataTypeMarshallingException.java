package oracle.dbtools.raptor.datatypes;

/**
 * A value could not be written.
 */
public class DataTypeMarshallingException extends DataTypeException {

    /**
     * @param name the name of the value, may be null
     * @param datatype the data type of the value
     * @param cause why it could not be written
     */
    public DataTypeMarshallingException(String name, DataType datatype, Throwable cause) {
        // The message is built from the arguments alone, before the fields are set.
        super(message(name, datatype, cause), cause);
        this.name = name;
        this.datatype = datatype;
    }

    /**
     * @return the data type of the value
     */
    public DataType getDataType() {
        return datatype;
    }

    /**
     * @return the name of the value, may be null
     */
    public String getName() {
        return name;
    }

    private static String message(String name, DataType datatype, Throwable cause) {
        final StringBuilder b = new StringBuilder("Could not write the ");
        // With name "P1", type NUMBER and cause message "boom", this gives "Could not write the
        // NUMBER value of: P1: boom".
        b.append(datatype == null ? "" : datatype.getDataTypeString()).append(" value");
        if (name != null) {
            b.append(" of: ").append(name);
        }
        if (cause != null && cause.getMessage() != null) {
            b.append(": ").append(cause.getMessage());
        }
        return b.toString();
    }

    /**
     * Transient, so getDataType gives null after the exception is deserialised.
     */
    private final transient DataType datatype;
    private final String name;

    private static final long serialVersionUID = 1L;
}
