package oracle.dbtools.parser.json;

/**
 * An object that writes itself as JSON text.
 */
public interface Jsonable {
	/**
	 * Returns the JSON text of this object; NamedValue writes it with no whitespace between
	 * tokens.
	 */
	String toJson();
}
