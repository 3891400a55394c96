package oracle.dbtools.json;

/**
 * The constructor is private, so FALSE is the only instance and can be compared by identity.
 */
public class FalseValue
    extends JSONValue<Boolean> {
    private FalseValue() {
        super(JSONValue.Type.FALSE, Boolean.FALSE);
    }

    /**
     * v(Boolean) returns this single instance for every false input.
     */
    public static final FalseValue FALSE = new FalseValue();
}
