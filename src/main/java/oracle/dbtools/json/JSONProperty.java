package oracle.dbtools.json;

import javax.xml.namespace.QName;

/**
 * A named value of a {@link JSONObject}.
 */
public final class JSONProperty {

    JSONProperty(QName name, JSONValue<?> value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the name; its local part is the JSON property name
     */
    public QName name() {
        return name;
    }

    /**
     * @return the value
     */
    public JSONValue<?> value() {
        return value;
    }

    @Override
    public String toString() {
        // The value prints through JSONValue.toString, so a name x with the string abc gives
        // x=STRING: abc.
        return name.getLocalPart() + "=" + value;
    }

    private final QName name;
    private final JSONValue<?> value;
}
