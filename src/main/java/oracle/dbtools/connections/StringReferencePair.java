package oracle.dbtools.connections;

/**
 * A text value of a connection reference.
 */
public class StringReferencePair extends ReferencePair<String> {

	/**
	 * The value may be null: a secret saved without any reference worker keeps only its name.
	 */
	public StringReferencePair(String key, String value) {
		super(key, value);
	}
}
