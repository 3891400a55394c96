package oracle.dbtools.raptor.datatypes.marshal;

import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * Makes a {@link DataValue} from its text: the start of the value, its body, and its end, after
 * which the value is had from {@link #getDataValue()}.
 */
public interface DataValueUnmarshalHandler {

    /**
     * @param name the name of the value, may be null
     * @param isNull whether the value is null, when no body follows
     */
    void startDataValue(String name, boolean isNull);

    /**
     * @param text the text of the value, or a part of it
     */
    void bodyDataValue(String text);

    /**
     * The body may come in several parts, so the value is only made here.
     */
    void endDataValue();

    /**
     * @return the value made, null before {@link #endDataValue()}
     */
    DataValue getDataValue();
}
