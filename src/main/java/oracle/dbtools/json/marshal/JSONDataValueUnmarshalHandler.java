package oracle.dbtools.json.marshal;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.marshal.DataValueUnmarshalHandler;

/**
 * Makes a value of a data type from its JSON text: a scalar's text, or for a data type
 * {@link oracle.dbtools.raptor.datatypes.EncodeAs#JSON encoded as JSON} the JSON text of the value.
 * Parts of the body given one after the other are joined.
 */
public class JSONDataValueUnmarshalHandler
    implements DataValueUnmarshalHandler {

    public JSONDataValueUnmarshalHandler(DataType datatype) {
        this.datatype = datatype;
    }

    @Override
    public void startDataValue(String name, boolean isNull) {
        // Starting a value clears the text and value of the one before, so one handler serves
        // value after value.
        this.name = name;
        this.isNull = isNull;
        this.text = null;
        this.value = null;
    }

    @Override
    public void bodyDataValue(String text) {
        // A body call with null text still creates the builder, so the value is then made from
        // empty text rather than null.
        if (this.text == null) {
            this.text = new StringBuilder();
        }
        if (text != null) {
            this.text.append(text);
        }
    }

    /**
     * A value with no body, or a null body, is the null value.
     */
    @Override
    public void endDataValue() {
        // isNull wins over any body text; with no body call at all the data type is given null.
        this.value = datatype.getDataValue(isNull || text == null ? null : text.toString());
    }

    @Override
    public DataValue getDataValue() {
        // Null until endDataValue runs for the current value.
        return value;
    }

    /**
     * @return the name of the value last started, may be null
     */
    public String getName() {
        return name;
    }

    private final DataType datatype;
    private boolean isNull;
    private String name;
    private StringBuilder text;
    private DataValue value;
}
