package oracle.dbtools.rest.script.model.substitution;

/**
 * A substitution variable whose value is a password: it is put into the statement within double
 * quotes, and a value holding a double quote is refused. Its value is never shown.
 */
public class Password implements SQLSubVariable {

	/**
	 * @param name  the name of the variable
	 * @param value the password
	 * @throws IllegalArgumentException if the value is empty or holds a double quote
	 */
	public Password(String name, String value) {
		if (value == null || value.isEmpty() || value.indexOf('"') >= 0) {
			// The message carries only the variable name, never the value.
			throw new IllegalArgumentException(name);
		}
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		// Quotes are added on every read, and the stored value has none. For example, abc is put
		// in as "abc".
		return '"' + value + '"';
	}

	@Override
	public String toString() {
		return name + "=********";
	}

	private final String name;
	private final String value;
}
