package oracle.dbtools.json;

/**
 * The constructor is private, so TRUE is the only instance and can be compared by identity.
 */
public class TrueValue
    extends JSONValue<Boolean> {
    private TrueValue() {
        super(JSONValue.Type.TRUE, Boolean.TRUE);
    }

    /**
     * The single instance, created when the class is initialised.
     */
    public static final TrueValue TRUE = new TrueValue();
}
