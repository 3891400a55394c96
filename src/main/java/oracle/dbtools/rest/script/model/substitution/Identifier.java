package oracle.dbtools.rest.script.model.substitution;

import java.util.regex.Pattern;

/**
 * A substitution variable whose value is a SQL identifier: a simple name, or a name within double
 * quotes, optionally qualified. Any other value is refused, so that no other SQL text can be put
 * into a statement.
 */
public class Identifier implements SQLSubVariable {

	/**
	 * @param name  the name of the variable
	 * @param value the identifier
	 * @throws IllegalArgumentException if the value is not an identifier
	 */
	public Identifier(String name, String value) {
		if (value == null || !IDENTIFIER.matcher(value).matches()) {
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
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}

	/**
	 * A part is a letter followed by letters, digits, _, $ or #, or non-empty quoted text holding
	 * no quote. Dots join the parts and no spaces are allowed: a.b and "X y".z pass, while 1a and
	 * a..b fail.
	 */
	private static final String PART = "([\\p{L}][\\p{L}\\p{N}_$#]*|\"[^\"]+\")";
	private static final Pattern IDENTIFIER = Pattern.compile(PART + "(\\." + PART + ")*");

	private final String name;
	private final String value;
}
