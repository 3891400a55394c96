/*
 * Singleton JSON null, available only through the NULL constant.
 */
package oracle.dbtools.json;

public class NullValue
    extends JSONValue<Void> {
    private NullValue() {
        super(JSONValue.Type.NULL, null);
    }
    
    public static final NullValue NULL = new NullValue();
}
